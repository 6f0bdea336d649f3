/*
 * Turns a manifest.json stream into a ManifestJsonDescriptor by handing it to the injected
 * ManifestJsonParser, and reports any failure as an ArticleReaderException after logging it.
 */
package com.bosch.kitchenexperience.droid.articlemodel.parser;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.vo.ManifestJsonDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads manifest.json files (format in {@link ManifestJsonParser}) into the canonical internal model.
 */
@Singleton
public class ManifestJsonReader
{
    @Inject
    ManifestJsonParser _manifestJsonParser;

    @Inject
    public ManifestJsonReader()
    {
    }

    /**
     * Reads a manifest.json file into a new descriptor.
     *
     * @param inManifestJson
     *            Input stream wrapping manifest.json file. Closed by this method.
     * @throws ArticleReaderException
     */
    public ManifestJsonDescriptor readManifestJson(InputStream inManifestJson) throws ArticleReaderException
    {
        // Any exception from the parser, checked or unchecked, is logged and then wrapped, so
        // callers handle a single exception type.
        try
        {
            return _manifestJsonParser.parse(inManifestJson);
        }
        catch (Exception e)
        {
            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read manifest.json");
            throw new ArticleReaderException(e);
        }
        finally
        {
            // Runs on success and on failure alike, so the caller never closes the stream itself.
            AbstractXmlSaxParser.close(inManifestJson);
        }
    }
}
