package com.bosch.kitchenexperience.droid.collectionview;

import android.app.Activity;
import android.view.Menu;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The performance build (mvn -Pperformance test): the collection screen's debug menu writes the
 * performance log, deletes it, and writes the network log of the start-up's requests and the
 * coverage data, all in the external files directory.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugMenuPerformanceTest {

    @Test
    public void debugMenuWritesAndDeletesTheLogs() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
        try {
            Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
            AppDriver.run(3000);
            Menu menu = shadowOf(activity).getOptionsMenu();
            assertEquals("Write Performance Log", menu.findItem(3).getTitle().toString());
            File directory = activity.getExternalFilesDir(null);
            File performanceLog = new File(directory, "performance_log.xml");
            File networkLog = new File(directory, "network_log.txt");

            assertTrue(shadowOf(activity).clickMenuItem(1));
            assertTrue(shadowOf(activity).clickMenuItem(3));
            assertTrue(contents(performanceLog).contains("<action>APP_LAUNCH</action>"));
            assertTrue(shadowOf(activity).clickMenuItem(4));
            assertFalse(performanceLog.exists());

            assertTrue(shadowOf(activity).clickMenuItem(5));
            assertTrue(contents(networkLog).contains("Sending request http://127.0.0.1:" + StandInServer.DEFAULT_PORT + "/"));
            assertTrue(shadowOf(activity).clickMenuItem(6));
            assertTrue(new File(directory, "coverage.exec").length() > 0);
        } finally {
            StandInServer.stop();
        }
    }

    private static String contents(File file) throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
