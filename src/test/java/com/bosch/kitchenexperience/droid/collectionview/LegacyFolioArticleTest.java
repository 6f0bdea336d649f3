/*
 * Copies a sample Folio tree from the test resources into a temporary folder and launches with
 * sideload_dir naming the copy. It then waits until exactly two CrossfadeView pages are shown and
 * the first one's centre pixel has the expected colour. shownPages gathers shown CrossfadeViews
 * depth-first, in the order of the view tree. colourAtCentre draws the whole decor view into a
 * bitmap and samples it at the centre of the view's visible area.
 */
package com.bosch.kitchenexperience.droid.collectionview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.content.CrossfadeView;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.Assert.assertTrue;

/**
 * A legacy article (Folio.xml, pages, thumbnails) sideloaded with the sideload_dir extra, the
 * app's servers being the stand-in.
 * Robolectric's device has a 16 MB large-memory class, so the screen is one such a phone had:
 * the fit-width reader reserves six screens of bitmaps for the page in view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LegacyFolioArticleTest {

    /**
     * A new folder for each test, deleted afterwards, so every run sideloads a fresh copy.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void aSideloadedFolioArticleShowsItsPages() throws Exception {
        File article = _folder.newFolder("legacy-folio");
        // The sample folder is the parent of its Folio.xml on the test classpath. Paths.get
        // requires the resource to be a file on disk, not inside a jar.
        Path sample = Paths.get(getClass().getResource("/sideload/legacy-folio/Folio.xml").toURI()).getParent();
        // try-with-resources closes the walk's open directory handles.
        try (Stream<Path> files = Files.walk(sample)) {
            // Files.walk yields a directory before its contents, so folders exist before their
            // files are copied. The root relativizes to "", which resolves to the article folder
            // itself.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = article.toPath().resolve(sample.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }

        Intent intent = AppDriver.launcherIntent();
        // The absolute path of the copy, not of the resources.
        intent.putExtra("sideload_dir", article.getAbsolutePath());
        final Activity activity = AppDriver.launch(intent).get();
        final View screen = activity.getWindow().getDecorView();

        // Both pages are laid out, the first on top in the colour of pages/page1.png.
        assertTrue(AppDriver.runUntil(60000, () -> shownPages(screen).size() == 2
                && colourAtCentre(screen, shownPages(screen).get(0)) == Color.rgb(0xF3, 0xE5, 0xF5)));
    }

    private static int colourAtCentre(View screen, View view) {
        // The visible area in window coordinates, which have the same origin as the decor view's
        // bitmap.
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        // A new full-screen bitmap on every call: 320 × 480 px at mdpi, 4 bytes each, is 614,400
        // bytes.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Samples the centre of the visible part, not of the whole page, so a page partly off
        // screen is still sampled on screen.
        return bitmap.getPixel(rect.centerX(), rect.centerY());
    }

    private static List<View> shownPages(View view) {
        List<View> pages = new ArrayList<View>();
        collectPages(view, pages);
        return pages;
    }

    private static void collectPages(View view, List<View> pages) {
        // A shown CrossfadeView is added and its children are still searched, so nested ones count
        // too.
        if (view instanceof CrossfadeView && view.isShown()) {
            pages.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectPages(((ViewGroup) view).getChildAt(i), pages);
            }
        }
    }
}
