/*
 * Checks FolioXmlReader, which reads the folio format where pages and overlays sit in one document
 * and marks the result as legacy. The main test covers layout and orientation, skipping an unknown
 * element together with everything inside it, tiles placed side by side, a scrubber thumbnail, and
 * a hyperlink linked only to the tile it overlaps. The second test expects ArticleReaderException
 * for a page whose only rendition is a thumbnail.
 */
package com.bosch.kitchenexperience.droid.articlemodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;

import com.bosch.kitchenexperience.droid.articlemodel.HyperlinkOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.LayoutType;
import com.bosch.kitchenexperience.droid.model.enums.Orientation;
import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolioXmlReaderTest
{
    private static final File ROOT = new File("/data/articles/legacy");

    /**
     * Pages are 1024x768 in a horizontal layout, so the second page covers x 1024 to 2048. The
     * hyperlink covers x 1100 to 1300 and falls entirely inside it.
     */
    private static final String FOLIO_XML =
        "<folio version=\"1.0\" width=\"1024\" height=\"768\" layout=\"horizontal\" orientation=\"landscape\">"
        + "<unknownElement><page/></unknownElement>"
        + "<page><rendition type=\"raster\" href=\"pages/p1.jpg\" width=\"1024\" height=\"768\"/></page>"
        + "<page>"
        + "<rendition type=\"pdf\" href=\"pages.pdf#2\" width=\"1024\" height=\"768\"/>"
        + "<rendition type=\"raster\" role=\"scrubber\" href=\"scrub/p2.jpg\" width=\"128\" height=\"96\"/>"
        + "</page>"
        + "<overlays>"
        + "<overlay type=\"hyperlink\" id=\"link1\" x=\"1100\" y=\"10\" width=\"200\" height=\"40\" uri=\"http://127.0.0.1:8080/recipes\" openInApplication=\"true\"/>"
        + "</overlays>"
        + "</folio>";

    private static InputStream stream(String text)
    {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsLegacyFolioIntoTilesAndOverlays() throws Exception
    {
        // No separate overlays stream is passed; the overlays element inside the folio is read in
        // the same call.
        final ArticleDescriptor descriptor = new FolioXmlReader().readArticleFolioXml(stream(FOLIO_XML), ROOT, false);

        assertTrue(descriptor.isLegacyFolioFormat);
        assertEquals(LayoutType.HORIZONTAL, descriptor.layoutPolicy);
        assertEquals(Orientation.LANDSCAPE, descriptor.orientation);
        // The page inside the unknown element is skipped with it.
        assertEquals(2, descriptor.tiles.size());
        // In a horizontal layout the second tile starts at x 1024 and keeps y at 0.
        assertEquals(new Rect(1024, 0, 2048, 768), descriptor.tiles.get(1).bounds);
        assertEquals("scrub/p2.jpg", descriptor.tiles.get(1).scrubberThumbnail.source);

        final HyperlinkOverlay link = (HyperlinkOverlay) descriptor.overlays.get(0);
        // The uri attribute is kept exactly as written.
        assertEquals("http://127.0.0.1:8080/recipes", link.uri.toString());
        assertTrue(link.openInApplication);
        // Horizontal pages: x 1100 lies on the second page only.
        assertEquals(1, link.tiles.size());
        assertSame(descriptor.tiles.get(1), link.tiles.get(0));
        // The first tile covers x 0 to 1024, while the link starts at 1100, so the first tile gets
        // no overlay.
        assertTrue(descriptor.tiles.get(0).overlays.isEmpty());
    }

    @Test
    public void pageWithoutContentRenditionGivesArticleReaderException() throws Exception
    {
        // The page's only rendition has the thumbnail role, which leaves it no content rendition
        // to build a tile from.
        final String folio = "<folio width=\"1024\" height=\"768\"><page>"
            + "<rendition type=\"raster\" role=\"thumbnail\" href=\"thumbs/p1.jpg\"/></page></folio>";
        try
        {
            new FolioXmlReader().readArticleFolioXml(stream(folio), ROOT, false);
            fail("Expected ArticleReaderException");
        }
        catch (ArticleReaderException expected)
        {
        }
    }
}
