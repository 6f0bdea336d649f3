/*
 * Launches the app against StandInServer on a 360dp by 640dp xhdpi screen and checks the first
 * browse page: its cards' texts and the toolbar title, paging in more elements as the page
 * scrolls, and, with native graphics, how two card layouts draw. card finds an ImageCardView by
 * the text of its first field, only among views with a visible area, so copies on neighbouring
 * pages off screen are skipped. The drawing test renders a tile into a bitmap and samples its
 * pixels to check the thumbnail colour and the title's contrast against what lies behind it. The
 * server runs once for the whole class.
 */
package com.bosch.kitchenexperience.droid.collectionview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.browseview.view.ImageCardView;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Start and browse, from the app's launcher against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAndBrowseTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void startShowsTheBrowsePageOfTheFirstEntryWithItsCards() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();

        // All four texts must be visible at the same time; if they never are, the message lists
        // what was visible.
        assertTrue(AppDriver.visibleTexts(screen(activity)).toString(), AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen(activity)).containsAll(
                java.util.Arrays.asList("Steamed salmon with herbs", "A quick steam-oven recipe.", "Visit the accessories shop", "Cooking techniques"))));
        // The toolbar shows the home collection's title on this first start too.
        final View toolbar = screen(activity).findViewById(R.id.toolbar);
        // Searching inside the toolbar alone keeps a matching text elsewhere on the page from
        // counting.
        assertTrue(AppDriver.visibleTexts(toolbar).toString(), AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(toolbar).contains("Kitchen Sample")));
    }

    @Test
    public void scrollingToTheEndOfThePageLoadsTheNextPage() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen(activity)).contains("Steamed salmon with herbs")));
        // The server pages five elements at a time: "Baking classics" is the sixth, below the
        // first screen. A finger scrolls the page up until it shows.
        final View page = screen(activity);

        assertTrue(AppDriver.runUntil(60000, () -> {
            // Each poll drags from the horizontal middle at 80% of the screen height by minus half
            // the height; with a 1280 px tall window that starts at y 1024 and moves 640 px up.
            // Polling stops once the sixth element is on screen, or fails at the limit.
            AppDriver.drag(activity, page.getWidth() / 2f, page.getHeight() * 0.8f, -page.getHeight() * 0.5f);
            return AppDriver.onScreen(page, "Baking classics");
        }));
    }

    /** The image card on the screen whose first field shows the title, or null. */
    private static ImageCardView card(View view, String title) {
        // The card itself needs a visible rect on screen; every ImageCardView reached is expected
        // to hold a card_textfield_1 TextView, otherwise findViewById gives null and this throws.
        if (view instanceof ImageCardView && view.getGlobalVisibleRect(new Rect())
                && title.contentEquals(((TextView) view.findViewById(R.id.card_textfield_1)).getText())) {
            return (ImageCardView) view;
        }
        // Descends only into shown groups, so whole hidden subtrees are skipped; the first match
        // in child order is returned.
        if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageCardView found = card(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * NATIVE graphics mode makes draw produce real pixels, which the bitmap checks below read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theHeroDrawsItsTitleBelowItsImageAndATileItsThumbnailUnderReadableText() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        // Both cards are waited for, since the hero and the tile may appear at different times.
        assertTrue(AppDriver.runUntil(60000, () -> card(screen(activity), "Steamed salmon with herbs") != null
                && card(screen(activity), "Your oven at a glance") != null));

        // The hero (image-top): its title lies whole in the card, below the image.
        ImageCardView hero = card(screen(activity), "Steamed salmon with herbs");
        View heroTitle = hero.findViewById(R.id.card_textfield_1);
        Rect heroRect = new Rect();
        Rect imageRect = new Rect();
        Rect titleRect = new Rect();
        assertTrue(hero.getGlobalVisibleRect(heroRect));
        assertTrue(hero.findViewById(R.id.card_thumbnail).getGlobalVisibleRect(imageRect));
        assertTrue(heroTitle.getGlobalVisibleRect(titleRect));
        // The visible rect's height equals the view's full height only when no part of the title
        // is clipped.
        assertEquals(heroTitle.getHeight(), titleRect.height());
        assertTrue(titleRect + " in " + heroRect, heroRect.contains(titleRect));
        // The title's top may touch but not rise above the image's bottom edge, in screen
        // coordinates.
        assertTrue(titleRect + " below " + imageRect, titleRect.top >= imageRect.bottom);

        // A full-image tile: its dark thumbnail (#37474f) shows above the text laid over it, and
        // the title reads clearly on what is drawn behind it.
        final ImageCardView tile = card(screen(activity), "Your oven at a glance");
        final TextView tileTitle = (TextView) tile.findViewById(R.id.card_textfield_1);
        // The title's top within the tile is its own top inside the metadata group plus the
        // group's top inside the tile, which holds when the group is a direct child of the tile.
        final int titleTop = tile.findViewById(R.id.card_metadata_group).getTop() + tileTitle.getTop();
        final int thumbnailTop = tile.findViewById(R.id.card_thumbnail).getTop();
        assertTrue(titleTop > thumbnailTop);
        // The bitmap has the tile's size, so tile-relative coordinates index it directly.
        final Bitmap drawn = Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888);
        // Redraws on every poll because the thumbnail may still be loading; the sample point is
        // the tile's horizontal middle, halfway between the thumbnail's top and the title's top,
        // e.g. tops 0 and 200 give y 100, and each channel may differ by up to 8 from 0x37, 0x47
        // and 0x4f.
        assertTrue(AppDriver.runUntil(60000, () -> {
            tile.draw(new Canvas(drawn));
            int shown = drawn.getPixel(tile.getWidth() / 2, (thumbnailTop + titleTop) / 2);
            // Within the thumbnail's 16-bit decoding.
            return Math.abs(Color.red(shown) - 0x37) <= 8 && Math.abs(Color.green(shown) - 0x47) <= 8
                    && Math.abs(Color.blue(shown) - 0x4f) <= 8;
        }));
        // The colour drawn most within the title's bounds is the one behind its letters.
        int titleLeft = tile.findViewById(R.id.card_metadata_group).getLeft() + tileTitle.getLeft();
        // Counts every colour over the title's rectangle in the last drawn bitmap; letters cover
        // fewer pixels than the background, so the most frequent colour is taken as the
        // background.
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        for (int y = titleTop; y < titleTop + tileTitle.getHeight(); y++) {
            for (int x = titleLeft; x < titleLeft + tileTitle.getWidth(); x++) {
                counts.merge(drawn.getPixel(x, y), 1, Integer::sum);
            }
        }
        int behind = Collections.max(counts.entrySet(), Map.Entry.comparingByValue()).getKey();
        // calculateContrast gives a ratio from 1 to 21; the title's current text colour must reach
        // at least 4.5 against that background colour.
        assertTrue(ColorUtils.calculateContrast(tileTitle.getCurrentTextColor(), behind) >= 4.5);
    }
}
