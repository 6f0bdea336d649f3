/*
 * Feeds ArticleXmlReader small article and overlay documents built from strings and checks the
 * ArticleDescriptor it returns. The checks cover the page tiles with their assets and stacked
 * bounds, the overlays linked to each tile they overlap, and a multistate overlay's states,
 * bindings and action group. Every read gets a fresh Article from newArticle, the directory ROOT
 * for resolving relative hrefs, and false as its last argument. Two further tests expect
 * ArticleReaderException, one for a missing article version and one for an unknown
 * scalingBehavior.
 */
package com.bosch.kitchenexperience.droid.articlemodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;

import com.bosch.kitchenexperience.droid.articlemodel.ImageOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.MultiStateOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.NextStateOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.OnEventOverlayBinding;
import com.bosch.kitchenexperience.droid.articlemodel.OverlayActionGroup;
import com.bosch.kitchenexperience.droid.articlemodel.PdfAsset;
import com.bosch.kitchenexperience.droid.articlemodel.RasterAsset;
import com.bosch.kitchenexperience.droid.articlemodel.SleepOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.VideoOverlay;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Tile;
import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleXmlReaderTest
{
    /**
     * Relative hrefs are resolved against this directory, so pages.pdf becomes
     * /data/articles/a1/pages.pdf in an asset's uri.
     */
    private static final File ROOT = new File("/data/articles/a1");

    /**
     * Page one has a PDF rendition of pages.pdf#2 plus a thumbnail-role raster; page two is a
     * 1024x1536 raster. The article width of 1024 and the vertical layout decide how the pages are
     * scaled and stacked.
     */
    private static final String ARTICLE_XML =
        "<article version=\"1.7\" layout=\"vertical\" width=\"1024\" height=\"768\">"
        + "<content>"
        + "<page>"
        + "<rendition type=\"pdf\" href=\"pages.pdf#2\" width=\"512\" height=\"384\"/>"
        + "<rendition type=\"raster\" role=\"thumbnail\" href=\"thumbs/p1.jpg\" width=\"256\" height=\"192\"/>"
        + "</page>"
        + "<page><rendition type=\"raster\" href=\"pages/p2.jpg\" width=\"1024\" height=\"1536\"/></page>"
        + "</content>"
        + "</article>";

    /**
     * The video covers y 700 to 800 and so crosses the first page's bottom edge at 768. The
     * multistate overlay holds two images in two states, with s2 as its default. A horizontal
     * swipe changes its state, and a click runs the nested group of nextState followed by a 300 ms
     * sleep, with loopCount 2.
     */
    private static final String OVERLAYS_XML =
        "<overlays>"
        + "<overlay type=\"video\" id=\"vid1\" x=\"0\" y=\"700\" width=\"640\" height=\"100\" uri=\"media/clip.mp4\" autoStart=\"true\"/>"
        + "<overlay type=\"multistate\" id=\"ms1\" x=\"0\" y=\"1000\" width=\"400\" height=\"300\" defaultState=\"s2\">"
        + "<overlay type=\"image\" id=\"img1\" x=\"0\" y=\"1000\" width=\"400\" height=\"300\" asset=\"images/a.jpg\"/>"
        + "<overlay type=\"image\" id=\"img2\" x=\"0\" y=\"1000\" width=\"400\" height=\"300\" asset=\"images/b.jpg\"/>"
        + "<state id=\"s1\"><child id=\"img1\"/></state>"
        + "<state id=\"s2\"><child id=\"img2\"/></state>"
        + "<event type=\"horizontalSwipe\" handler=\"changeState\"/>"
        + "<onEvent type=\"click\"><group type=\"sequence\" loopCount=\"2\">"
        + "<nextState target=\"ms1\"/><sleep timeInMs=\"300\"/>"
        + "</group></onEvent>"
        + "</overlay>"
        + "</overlays>";

    /** An empty article, made the way ORMLite makes one for a row: through its no-argument constructor. */
    private static Article newArticle() throws Exception
    {
        java.lang.reflect.Constructor<Article> constructor = Article.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        // setAccessible lets this work whatever the access level of the no-argument constructor.
        return constructor.newInstance();
    }

    private static InputStream stream(String text)
    {
        // The XML here is plain ASCII, so its UTF-8 bytes read the same under any ASCII-compatible
        // charset a parser might assume.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsPagesIntoStackedTilesAndLinksOverlays() throws Exception
    {
        // Both streams are read in one call, so overlays are linked against the tiles built from
        // the article XML in that same call.
        final ArticleDescriptor descriptor = new ArticleXmlReader().readArticleXml(newArticle(), stream(ARTICLE_XML), stream(OVERLAYS_XML), ROOT, false);

        assertEquals(2, descriptor.tiles.size());
        final Tile pdfTile = descriptor.tiles.get(0);
        final PdfAsset pdfPage = (PdfAsset) pdfTile.content;
        // The #2 fragment of the href becomes pageIndex 2 and is stripped from source, leaving
        // pages.pdf.
        assertEquals(2, pdfPage.pageIndex);
        assertEquals("pages.pdf", pdfPage.source);
        assertEquals("/data/articles/a1/pages.pdf", pdfPage.uri.getPath());
        // The thumbnail-role raster becomes browseThumbnail. There is no scrubber-role rendition,
        // so scrubberThumbnail stays null.
        assertTrue(pdfTile.browseThumbnail instanceof RasterAsset);
        assertNull(pdfTile.scrubberThumbnail);
        // A 512x384 page in a 1024 wide vertical article is scaled to 1024x768; the next page starts below it.
        assertEquals(new Rect(0, 0, 1024, 768), pdfTile.bounds);
        final Tile rasterTile = descriptor.tiles.get(1);
        assertTrue(rasterTile.content instanceof RasterAsset);
        // The 1024x1536 page is already 1024 wide and needs no scaling. It starts at y 768 and
        // ends at 768 + 1536 = 2304.
        assertEquals(new Rect(0, 768, 1024, 2304), rasterTile.bounds);

        assertEquals(2, descriptor.overlays.size());
        final VideoOverlay video = (VideoOverlay) descriptor.overlays.get(0);
        assertTrue(video.autoStart);
        assertEquals("/data/articles/a1/media/clip.mp4", video.uri.getPath());
        // The video spans the boundary between the two pages.
        assertEquals(2, video.tiles.size());
        assertTrue(pdfTile.overlays.contains(video) && rasterTile.overlays.contains(video));

        final MultiStateOverlay multiState = (MultiStateOverlay) descriptor.overlays.get(1);
        // The multistate rectangle covers y 1000 to 1300, which lies wholly inside the second
        // tile's range of 768 to 2304, so it is linked to that tile alone.
        assertEquals(1, multiState.tiles.size());
        assertSame(rasterTile, multiState.tiles.get(0));
        // The horizontalSwipe event with the changeState handler sets HORIZONTAL as the swipe
        // behaviour.
        assertEquals(MultiStateOverlay.SwipeBehavior.HORIZONTAL, multiState.swipeBehavior);
        // defaultState is the very state object stored under s2, not a copy made from its id.
        assertSame(multiState.states.get("s2"), multiState.defaultState);
        // A state's children are the nested overlays named by each child id, here img1.
        assertEquals("img1", multiState.states.get("s1").children.get(0).id);
        final ImageOverlay secondImage = (ImageOverlay) multiState.states.get("s2").children.get(0);
        assertEquals("images/b.jpg", secondImage.asset.source);

        final OnEventOverlayBinding click = (OnEventOverlayBinding) multiState.bindings.get(0);
        assertEquals(OnEventOverlayBinding.Type.CLICK, click.type);
        final OverlayActionGroup group = (OverlayActionGroup) click.action;
        assertEquals(OverlayActionGroup.Type.SEQUENCE, group.type);
        assertEquals(2, group.loopCount);
        // The nextState element has no direction attribute, and it reads as forward.
        assertTrue(((NextStateOverlayAction) group.actions.get(0)).isForwardDirection);
        assertEquals(300, ((SleepOverlayAction) group.actions.get(1)).timeInMs);
    }

    @Test
    public void articleXmlWithoutVersionGivesArticleReaderException() throws Exception
    {
        try
        {
            // Only the version attribute is removed and no overlays stream is passed, so the
            // exception has to come from the article XML.
            new ArticleXmlReader().readArticleXml(newArticle(), stream(ARTICLE_XML.replace("version=\"1.7\" ", "")), null, ROOT, false);
            fail("Expected ArticleReaderException");
        }
        catch (ArticleReaderException expected)
        {
        }
    }

    @Test
    public void overlaysWithUnknownScalingBehaviorGiveArticleReaderException() throws Exception
    {
        // The article XML is valid here, so the exception has to come from the overlay's stretch
        // value for scalingBehavior.
        final String overlays = "<overlays><overlay type=\"image\" id=\"img1\" x=\"0\" y=\"0\" width=\"10\" height=\"10\" asset=\"a.jpg\" scalingBehavior=\"stretch\"/></overlays>";
        try
        {
            new ArticleXmlReader().readArticleXml(newArticle(), stream(ARTICLE_XML), stream(overlays), ROOT, false);
            fail("Expected ArticleReaderException");
        }
        catch (ArticleReaderException expected)
        {
        }
    }
}
