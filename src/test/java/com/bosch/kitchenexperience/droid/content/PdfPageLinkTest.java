/*
 * Builds a fixed-layout PDF page without launching the app. ArticleXmlReader turns the article XML
 * into a descriptor whose tile refers to the PDF in a temporary folder. ContentFactory makes the
 * tile's CrossfadeView, which is added to a SampleArticle's page, measured, laid out and driven
 * into view through its lifecycle delegate. A tap inside the link rectangle must then start
 * InAppBrowserActivity with the link's URI as its url extra.
 */
package com.bosch.kitchenexperience.droid.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.InAppBrowserActivity;
import com.bosch.kitchenexperience.droid.articlemodel.parser.ArticleXmlReader;
import com.bosch.kitchenexperience.droid.collectionview.controller.WindowLocation;
import com.bosch.kitchenexperience.droid.content.overlays.SampleArticle;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfPageLinkTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A one-page PDF article whose page has a web link at the top left (16,16 to 112,96). */
    private static final String PDF = "%PDF-1.4\n"
            + "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 384 512] /Annots [4 0 R] >> endobj\n"
            + "4 0 obj << /Type /Annot /Subtype /Link /Rect [16 416 112 496] /A << /S /URI /URI (https://kitchen.example/manual) >> >> endobj\n"
            + "trailer << /Root 1 0 R >>\n%%EOF\n";
    /**
     * The same 384 x 512 as the PDF's MediaBox, with page.pdf written into the folder root that
     * readArticleXml is given.
     */
    private static final String ARTICLE_XML = "<article version=\"1.7\" layout=\"vertical\" width=\"384\" height=\"512\"><content>"
            + "<page><rendition type=\"pdf\" href=\"page.pdf#1\" width=\"384\" height=\"512\"/></page></content></article>";

    @Test
    public void tapOnALinkAreaOfAFixedLayoutPdfPageFollowsTheLink() throws Exception {
        final SampleArticle sample = new SampleArticle();
        File root = folder.getRoot();
        // Written before the XML is read, so the file is already in place when the descriptor and
        // the page view are built from it.
        Files.write(new File(root, "page.pdf").toPath(), PDF.getBytes(StandardCharsets.ISO_8859_1));
        ArticleDescriptor descriptor = SampleArticle.graph(ArticleXmlReader.class).readArticleXml(sample.article,
                new ByteArrayInputStream(ARTICLE_XML.getBytes(StandardCharsets.UTF_8)), null, root, false);

        // Only the descriptor's first tile is turned into a view, because the article has just one
        // page.
        CrossfadeView page = SampleArticle.graph(ContentFactory.class).contentForTile(sample.collectionContext, new Article(descriptor), descriptor.tiles.get(0), 1f);
        sample.page.addView(page.getView(), new FrameLayout.LayoutParams(384, 512));
        // The host is measured at exactly 768 by 512, twice the page's width, while the page keeps
        // its 384 x 512 layout params.
        sample.page.measure(View.MeasureSpec.makeMeasureSpec(768, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY));
        sample.page.layout(0, 0, 768, 512);
        // onNear and then onInView, in that order. The following 1.5 s run gives the page time to
        // load before the tap.
        page.getLifecycleDelegate().onNear(0, WindowLocation.IN_VIEW);
        page.getLifecycleDelegate().onInView();
        AppDriver.run(1500);

        // PDF y grows upwards, so the link's y range of 416 to 496 becomes 16 to 96 from the top
        // (512 − 496 and 512 − 416). The link therefore covers x 16..112 and y 16..96, and 60,50
        // falls inside it.
        sample.tap(60, 50);
        final Intent[] started = new Intent[1];
        // Polls for up to 20 s for the first activity started from the sample's activity.
        assertTrue(AppDriver.runUntil(20000, () -> (started[0] = shadowOf(sample.activity).getNextStartedActivity()) != null));
        assertEquals(InAppBrowserActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("https://kitchen.example/manual", started[0].getStringExtra("url"));
    }
}
