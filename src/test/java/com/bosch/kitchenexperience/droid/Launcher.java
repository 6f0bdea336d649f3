/*
 * Starts the server first and stops it in a finally block, so it shuts down even when launching,
 * running the looper or taking the screenshot throws. Between these, it launches the app, lets it
 * run, and then reports the current activity's class, its visible texts and the screenshot file.
 * Both the run time and the screenshot path can be overridden with system properties.
 */
package com.bosch.kitchenexperience.droid;

import android.app.Activity;
import android.view.View;

import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): starts the stand-in server, launches the manifest's launcher
 * activity, keeps the main looper running for launcher.seconds (default 20), then prints the
 * screen's visible texts and writes a screenshot. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
        try {
            ActivityController<Activity> controller = AppDriver.launch(AppDriver.launcherIntent());
            // Long.getLong reads the launcher.seconds system property. With none set it falls back
            // to 20, which gives 1000 * 20 = 20000 ms of looper time.
            AppDriver.run(1000L * Long.getLong("launcher.seconds", 20));
            View screen = controller.get().getWindow().getDecorView();
            System.out.println("Screen of " + controller.get().getClass().getName() + ":");
            for (String text : AppDriver.visibleTexts(screen)) {
                System.out.println("  " + text);
            }
            // The default target/screen.png is relative to the working directory, and it is made
            // absolute before it is passed to screenshot.
            File png = AppDriver.screenshot(screen, new File(System.getProperty("launcher.screenshot", "target/screen.png")).getAbsoluteFile());
            System.out.println("Screenshot: " + png);
        } finally {
            StandInServer.stop();
        }
    }
}
