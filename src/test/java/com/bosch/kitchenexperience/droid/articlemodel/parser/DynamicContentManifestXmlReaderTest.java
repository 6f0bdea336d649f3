/*
 * Checks DynamicContentManifestXmlReader on a full manifest. Version strings become Version
 * objects and the ISO 8601 dateModified becomes a Date. The index and overlays hrefs are kept as
 * written, and resources can be looked up by href along with their type, length and md5. A
 * resource that has no href must raise ArticleReaderException instead of being passed over.
 */
package com.bosch.kitchenexperience.droid.articlemodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.bosch.kitchenexperience.droid.model.vo.DynamicContentManifestDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.Resource;
import com.bosch.kitchenexperience.droid.utils.Version;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynamicContentManifestXmlReaderTest
{
    private static InputStream stream(String text)
    {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsManifestXml() throws Exception
    {
        final String manifestXml =
            "<manifest version=\"2.0.0\" targetViewerVersion=\"30.1.0\" dateModified=\"2026-12-14T06:00:00Z\">"
            + "<index type=\"application/xml\" href=\"article.xml\"/>"
            + "<overlays href=\"overlays.xml\"/>"
            + "<resources>"
            + "<resource href=\"pages.pdf\" type=\"application/pdf\" length=\"48213\" md5=\"9e107d9d372bb6826bd81d3542a419d6\"/>"
            + "<resource href=\"thumbs/p1.jpg\" type=\"image/jpeg\" length=\"5120\" md5=\"e4d909c290d0fb1ca068ffaddf22cbd0\"/>"
            + "</resources>"
            + "</manifest>";

        final DynamicContentManifestDescriptor manifest = new DynamicContentManifestXmlReader().readManifestXml(stream(manifestXml));

        // Each dotted version string is split into three numeric parts, so 2.0.0 equals new
        // Version(2, 0, 0).
        assertEquals(new Version(2, 0, 0), manifest.formatVersion);
        assertEquals(new Version(30, 1, 0), manifest.targetViewerVersion);
        // The expected value is the epoch-millisecond form of the dateModified attribute. Because
        // the timestamp ends in Z, the device's time zone does not affect it.
        assertEquals(1797228000000L, manifest.dateModified.getTime());
        assertEquals("article.xml", manifest.indexHRef);
        // An index of type application/xml is not treated as an HTML index.
        assertFalse(manifest.isHtmlIndexType());
        assertEquals("overlays.xml", manifest.overlaysHRef);
        assertEquals(2, manifest.resources.size());
        // Resources are looked up by their href string, here pages.pdf.
        final Resource pdf = manifest.resources.get("pages.pdf");
        assertEquals("application/pdf", pdf.type);
        // The length attribute text 48213 is parsed into a number.
        assertEquals(48213, pdf.length);
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", pdf.md5);
    }

    @Test
    public void resourceWithoutHrefGivesArticleReaderException() throws Exception
    {
        // The manifest has only a version and a single resource, so the missing href is the one
        // defect the reader can fail on.
        final String manifestXml = "<manifest version=\"2.0.0\"><resources><resource type=\"image/jpeg\" length=\"1\" md5=\"00\"/></resources></manifest>";
        try
        {
            new DynamicContentManifestXmlReader().readManifestXml(stream(manifestXml));
            fail("Expected ArticleReaderException");
        }
        catch (ArticleReaderException expected)
        {
        }
    }
}
