/*
 * Opens the sample's PDF manual from its card on a 360×640 dp screen with native graphics, so that
 * views really draw pixels. The test waits until a page of "manual.pdf" is shown and its centre
 * pixel is white. It then climbs from that page to its ArticleView and counts two CrossfadeViews,
 * one for each page. find collects matching views in pre-order into the list the caller passes in.
 */
package com.bosch.kitchenexperience.droid.pdf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.collectionview.view.ArticleView;
import com.bosch.kitchenexperience.droid.content.CrossfadeView;
import com.bosch.kitchenexperience.droid.content.AssetView;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The PDF article of the sample, opened from its card, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfArticleTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void theManualShowsItsTwoPagesDrawnByThePdfRenderer() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        final View screen = activity.getWindow().getDecorView();
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen).contains("Dishwasher manual")));

        AppDriver.tapText(screen, "Dishwasher manual");

        // The first page on screen shows the renderer's page (white), not its thumbnail (#EEF2F5).
        assertTrue(AppDriver.runUntil(60000, () -> {
            AssetView page = pageOnScreen(screen);
            return page != null && pixelAtCentre(screen, page) == Color.WHITE;
        }));
        // The article lays out the PDF's two pages.
        View article = pageOnScreen(screen);
        // Climbs parents from the shown page until an ArticleView is reached.
        while (!(article instanceof ArticleView)) {
            article = (View) article.getParent();
        }
        assertEquals(2, find(article, CrossfadeView.class, new ArrayList<CrossfadeView>()).size());
    }

    /** The shown layer of a page that draws the article's PDF file (an asset "manual.pdf#N"). */
    private static AssetView pageOnScreen(View screen) {
        for (AssetView page : find(screen, AssetView.class, new ArrayList<AssetView>())) {
            // A page matches by its string form naming an asset "manual.pdf#N". It must also be
            // shown and at least partly visible on screen.
            if (page.toString().contains("manual.pdf#") && page.isShown() && page.getGlobalVisibleRect(new Rect())) {
                return page;
            }
        }
        return null;
    }

    private static int pixelAtCentre(View screen, View view) {
        // Draws the whole decor view into a bitmap and samples it at the centre of the view's
        // global visible rect. For example, the rect (0, 100, 360, 740) gives the pixel at (180,
        // 420). This relies on the decor view starting at the origin.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return bitmap.getPixel(rect.centerX(), rect.centerY());
    }

    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }
}
