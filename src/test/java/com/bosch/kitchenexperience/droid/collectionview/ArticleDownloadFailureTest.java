package com.bosch.kitchenexperience.droid.collectionview;

import android.app.Activity;
import android.view.View;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import static org.junit.Assert.assertTrue;

/**
 * An article whose files the server no longer has (404): its page's splash shows the failure and
 * the retry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArticleDownloadFailureTest {

    /**
     * The copied data folder, shared by the class's setup and teardown.
     */
    private static Path _data;

    @BeforeClass
    public static void startServerWithoutTheRecipeFiles() throws IOException {
        _data = AppDriver.copyOfStandInData();
        // Only the copy loses the recipe's folder; the stub data stays whole for other tests.
        AppDriver.delete(_data.resolve("content/articles/html-recipe"));
        StandInServer.start(StandInServer.DEFAULT_PORT, _data.toFile());
    }

    @AfterClass
    public static void stopServer() throws IOException {
        StandInServer.stop();
        // The server is stopped before its folder is deleted.
        AppDriver.delete(_data);
    }

    @Test
    public void theSplashShowsTheRetryText() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        final View screen = activity.getWindow().getDecorView();
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen).contains("Steamed salmon with herbs")));

        // The salmon card opens the article whose files were deleted.
        AppDriver.tap(activity, OpenArticleTest.findText(screen, "Steamed salmon with herbs"));

        // If the wait times out, the message lists the texts that were visible on screen.
        assertTrue(AppDriver.visibleTexts(screen).toString(), AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen).contains("Download failed.")));
    }
}
