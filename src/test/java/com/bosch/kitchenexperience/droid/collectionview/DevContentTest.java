package com.bosch.kitchenexperience.droid.collectionview;

import android.app.Activity;
import android.content.Intent;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.model.ModelTestGraph;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;

/**
 * Developer content: the phonegapServer extra names the stand-in's development endpoint, whose
 * articles.json the collection screen loads, opening the first served article.
 */
@RunWith(RobolectricTestRunner.class)
public class DevContentTest {

    /**
     * The publication and database helper are process-wide: another test's app must not hand its
     * own to this one, nor this one to the next.
     */
    @Before
    @After
    public void forgetPublication() throws Exception {
        ReflectionHelpers.setStaticField(MainApplication.class, "_publication", null);
        ModelTestGraph.resetStatics();
    }

    @Test
    public void phonegapServerExtraLoadsTheServedArticles() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
        try {
            Intent intent = AppDriver.launcherIntent();
            intent.putExtra("phonegapServer", "127.0.0.1:" + StandInServer.DEFAULT_PORT);
            final Activity activity = AppDriver.launch(intent).get();
            assertTrue(AppDriver.runUntil(15000, new java.util.concurrent.Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return AppDriver.visibleTexts(activity.getWindow().getDecorView()).toString().contains("Your oven at a glance");
                }
            }));
        } finally {
            StandInServer.stop();
        }
    }
}
