/*
 * Checks that ManifestJsonReader turns manifest JSON, fed as a UTF-8 byte stream, into a
 * ManifestJsonDescriptor, and that it throws ArticleReaderException when a resource has no href.
 * The reader's parser and that parser's JSON factory are assigned by hand before each test, so the
 * reader runs without the application's wiring.
 */
package com.bosch.kitchenexperience.droid.articlemodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bosch.kitchenexperience.droid.model.vo.ManifestJsonDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.Resource;
import com.bosch.kitchenexperience.droid.utils.Version;
import com.fasterxml.jackson.core.JsonFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManifestJsonReaderTest
{
    /**
     * JUnit makes a new test instance for each test method, so every test gets a fresh reader and
     * setUp wires it again.
     */
    private final ManifestJsonReader _reader = new ManifestJsonReader();

    @Before
    public void setUp()
    {
        // The parser has to be assigned before its factory can be, and both must be in place
        // before readManifestJson is called.
        _reader._manifestJsonParser = new ManifestJsonParser();
        _reader._manifestJsonParser._jsonFactory = new JsonFactory();
    }

    private static InputStream stream(String text)
    {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsManifestJson() throws Exception
    {
        // The "unknown" key holds a nested object and array; the later keys must still be read, so
        // the reader has to skip the whole unknown value.
        final String manifestJson = "{"
            + "\"formatVersion\": \"2.0.0\","
            + "\"unknown\": {\"nested\": [1, 2]},"
            + "\"resources\": [{\"href\": \"styles/main.css\", \"type\": \"text/css\", \"length\": 2048, \"md5\": \"9e107d9d\"}],"
            + "\"sharedResources\": [{\"href\": \"/publication/p1/sharedResource/fonts\", \"type\": \"application/json\", \"length\": 0, \"md5\": \"\"}]"
            + "}";

        final ManifestJsonDescriptor manifest = _reader.readManifestJson(stream(manifestJson));

        assertEquals(new Version(2, 0, 0), manifest.formatVersion);
        // The JSON has no targetViewerVersion key, so the descriptor must carry the parser
        // constants' default.
        assertEquals(ArticleXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION, manifest.targetViewerVersion);
        // Resources are looked up by href, the key the reader files them under.
        final Resource css = manifest.resources.get("styles/main.css");
        assertEquals(2048, css.length);
        assertEquals("9e107d9d", css.md5);
        assertEquals(1, manifest.sharedResources.size());
        assertEquals("/publication/p1/sharedResource/fonts", manifest.sharedResources.get(0).href);
    }

    @Test
    public void resourceWithoutHrefGivesArticleReaderException() throws Exception
    {
        try
        {
            // The only resource has a type but no href; if readManifestJson returns normally, fail
            // ends the test.
            _reader.readManifestJson(stream("{\"formatVersion\": \"2.0.0\", \"resources\": [{\"type\": \"text/css\"}]}"));
            fail("Expected ArticleReaderException");
        }
        catch (ArticleReaderException expected)
        {
        }
    }
}
