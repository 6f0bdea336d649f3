/*
 * Writes a sideloaded article folder holding a manifest, an article.xml and a one-page PDF with
 * one link annotation. It launches the app on that folder, waits until the PDF page is drawn, and
 * taps inside the link area. The tap must start InAppBrowserActivity with the link's URI as its
 * url extra. The TemporaryFolder rule owns the folder; find walks the view tree for the
 * PdfAssetView, and write stores each text file.
 */
package com.bosch.kitchenexperience.droid.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.InAppBrowserActivity;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A PDF article that is not fit-to-screen, read by the fit-width reader (the only reader whose PDF
 * pages are PdfAssetViews, which follow the page's links; the sample's articles are all
 * fit-to-screen), sideloaded with the launcher's sideload_dir extra, the app's servers being the
 * stand-in: a tap on the link area of its page follows the link.
 * The screen is a small phone's: the fit-width reader reserves six screens of bitmaps for the page
 * in view, and Robolectric's device has a 16 MB large-memory class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfArticleLinkTest {

    /**
     * A new folder for each test, which the rule deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class, before the test launches the app.
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /** A one-page PDF whose top half (page 0,0 to 384,256) is a web link. */
    private static final String PDF = "%PDF-1.4\n"
            + "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 384 512] /Annots [4 0 R] >> endobj\n"
            + "4 0 obj << /Type /Annot /Subtype /Link /Rect [0 256 384 512] /A << /S /URI /URI (https://kitchen.example/manual) >> >> endobj\n"
            + "trailer << /Root 1 0 R >>\n%%EOF\n";

    @Test
    public void aTapOnTheLinkAreaOfAPdfPageOpensTheLinkInTheInAppBrowser() throws Exception {
        File article = folder.newFolder("pdf-article");
        // The index points at article.xml, and both files are listed as resources, with the PDF
        // typed application/pdf.
        write(new File(article, "manifest.xml"), "<manifest version=\"3.0.0\" targetViewerVersion=\"32.0.0\" dateModified=\"2026-12-01T09:00:00Z\">"
                + "<index type=\"application/xml\" href=\"article.xml\"/><resources>"
                + "<resource href=\"article.xml\" type=\"application/xml\"/><resource href=\"page.pdf\" type=\"application/pdf\"/>"
                + "</resources></manifest>");
        // One vertical page of 384 x 512 whose only rendition is page 1 of page.pdf, the same size
        // as the PDF's MediaBox.
        write(new File(article, "article.xml"), "<article version=\"1.7\" layout=\"vertical\" width=\"384\" height=\"512\"><content>"
                + "<page><rendition type=\"pdf\" href=\"page.pdf#1\" width=\"384\" height=\"512\"/></page></content></article>");
        // The PDF text is pure ASCII, and write encodes it as ISO-8859-1, so each character
        // becomes exactly one byte.
        write(new File(article, "page.pdf"), PDF);

        Intent intent = AppDriver.launcherIntent();
        intent.putExtra("sideload_dir", article.getAbsolutePath());
        final Activity activity = AppDriver.launch(intent).get();
        // The decor view covers the whole window, so the bitmap drawn from it and the page's
        // global rectangle share one coordinate space.
        final View screen = activity.getWindow().getDecorView();
        // The page is shown, drawn by the PDF renderer (white); its link areas are read with it.
        final Rect page = new Rect();
        // Polled for up to 60 s. The view must exist and be shown, and it must have a visible
        // rectangle, which is written into page. Only then is the whole window drawn and the pixel
        // at the page's centre checked.
        assertTrue(AppDriver.runUntil(60000, () -> {
            PdfAssetView view = find(screen);
            if (view == null || !view.isShown() || !view.getGlobalVisibleRect(page)) {
                return false;
            }
            // A new window-sized bitmap on every poll.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            return bitmap.getPixel(page.centerX(), page.centerY()) == Color.WHITE;
        }));

        // A tap in the page's top half, a quarter of the page down.
        float x = page.centerX();
        // PDF y grows upwards, so the link's y range of 256 to 512 is the top half on screen. For
        // a page drawn 320 px wide, the height is 512 × 320/384 ≈ 427, so y lands about 107 px
        // below the top, inside the link's top 213 px.
        float y = page.top + page.height() / 4f;
        // Both events share this down time. The up comes 50 ms later at the same point, so no
        // movement is seen between them.
        long downTime = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));

        final Intent[] started = new Intent[1];
        // The one-element array carries the polled intent out of the lambda. Each call to
        // getNextStartedActivity takes the next intent off Robolectric's queue.
        assertTrue(AppDriver.runUntil(20000, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(InAppBrowserActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("https://kitchen.example/manual", started[0].getStringExtra("url"));
    }

    /**
     * Depth-first search in child order that returns the first PdfAssetView, or null. Hidden views
     * are included, which is why the caller checks isShown.
     */
    private static PdfAssetView find(View view) {
        if (view instanceof PdfAssetView) {
            return (PdfAssetView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PdfAssetView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void write(File file, String text) throws java.io.IOException {
        // Replaces any existing file with the text as single bytes.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
