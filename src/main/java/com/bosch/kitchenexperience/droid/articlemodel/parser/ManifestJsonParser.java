/*
 * Streams manifest.json with a Jackson JsonParser into a ManifestJsonDescriptor. parse walks the
 * top-level object field by field and hands both resource arrays to parseResources, which reads
 * each object's href, type, length and md5 into a Resource. Files go into a map keyed by href, and
 * shared resources into a list in document order. Required values are checked after the whole
 * stream is read. A missing targetViewerVersion takes the same default the XML manifest parser
 * uses.
 */
package com.bosch.kitchenexperience.droid.articlemodel.parser;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.vo.ManifestJsonDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.Resource;
import com.bosch.kitchenexperience.droid.utils.Version;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Parses manifest.json, the file at the root of a shared resource folder and beside the manifest.xml of an
 * article or dynamic banner.
 * <p>
 * Format (a JSON object; unknown keys are skipped with their values):
 * <pre>
 * {
 *   "formatVersion": "2.0.0",
 *   "targetViewerVersion": "30.0.0",
 *   "resources": [
 *     { "href": "styles/main.css", "type": "text/css", "length": 2048, "md5": "9e107d9d372bb6826bd81d3542a419d6" }
 *   ],
 *   "sharedResources": [
 *     { "href": "/publication/pub1/sharedResource/fonts", "type": "application/vnd.adobe.sharedresource+json", "length": 0, "md5": "" }
 *   ]
 * }
 * </pre>
 * <ul>
 * <li>{@code formatVersion} is required; {@code targetViewerVersion} defaults to 20.0.0; both "a.b.c" strings.</li>
 * <li>{@code resources}: the files of the folder, each with {@code href} (required, relative to the folder, the key
 *     of the resource), {@code type} (MIME type), {@code length} (bytes, a JSON number) and {@code md5} (hex digest;
 *     equal digests let a new version copy the file from an older one). Missing or empty: no files.</li>
 * <li>{@code sharedResources}: the shared resources this content uses, same keys; {@code href} is the delivery
 *     path of the shared resource entity, whose last segment names its folder on the device.</li>
 * </ul>
 */
@Singleton
public class ManifestJsonParser
{
    /**
     * Set by field injection, not by the constructor, so the injector must fill it before parse is
     * called.
     */
    @Inject
    JsonFactory _jsonFactory;

    @Inject
    public ManifestJsonParser()
    {
    }

    /**
     * Parses the manifest.json data into a new descriptor.
     *
     * @param in The manifest.json stream. Not closed by this method.
     * @return The descriptor.
     * @throws IOException when the data is not a manifest.json.
     */
    public ManifestJsonDescriptor parse(InputStream in) throws IOException
    {
        final ManifestJsonDescriptor descriptor = new ManifestJsonDescriptor();
        final JsonParser jp = _jsonFactory.createParser(in);
        try
        {
            // The first token must open an object; an array, a scalar or empty input is rejected.
            if (JsonToken.START_OBJECT != jp.nextToken())
                throw new JsonParseException(jp, "Expected manifest object");

            while (JsonToken.END_OBJECT != jp.nextToken())
            {
                final String fieldName = jp.getCurrentName();
                // After this call the parser stands on the field's value, which the branches below
                // consume.
                jp.nextToken();

                if ("formatVersion".equals(fieldName))
                {
                    // A later duplicate key overwrites this value.
                    descriptor.formatVersion = Version.fromString(jp.getText());
                }
                else if ("targetViewerVersion".equals(fieldName))
                {
                    descriptor.targetViewerVersion = Version.fromString(jp.getText());
                }
                else if ("resources".equals(fieldName))
                {
                    for (Resource resource : parseResources(jp))
                    {
                        // Keyed by href, so a duplicate href keeps the last entry.
                        descriptor.resources.put(resource.href, resource);
                    }
                }
                else if ("sharedResources".equals(fieldName))
                {
                    // Appended in array order, duplicates included.
                    descriptor.sharedResources.addAll(parseResources(jp));
                }
                else
                {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized manifest.json field '%s'!", fieldName);
                    // skipChildren skips an object or array value with all its content and leaves
                    // a scalar as it is. The next loop step therefore lands on the next field name
                    // or on the end of the object.
                    jp.skipChildren();
                }
            }
        }
        finally
        {
            // Closes the parser on every path, including a malformed document.
            jp.close();
        }

        // Checked after the loop, so key order in the file does not matter.
        if (descriptor.formatVersion == null)
            throw new JsonParseException(jp, "Missing formatVersion");
        if (descriptor.targetViewerVersion == null)
            descriptor.targetViewerVersion = ArticleXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION;

        return descriptor;
    }

    /**
     * Parses an array of resource objects, the parser standing on its start. A JSON null gives no resources.
     */
    private static List<Resource> parseResources(JsonParser jp) throws IOException
    {
        final List<Resource> resources = new ArrayList<Resource>();
        if (JsonToken.VALUE_NULL == jp.getCurrentToken())
            return resources;
        // Any other value, such as an object or a string, fails the manifest.
        if (JsonToken.START_ARRAY != jp.getCurrentToken())
            throw new JsonParseException(jp, "Expected resource array");

        // Each step lands either on the end of the array or on the opening token of the next
        // element.
        while (JsonToken.END_ARRAY != jp.nextToken())
        {
            if (JsonToken.START_OBJECT != jp.getCurrentToken())
                throw new JsonParseException(jp, "Expected resource object");

            String href = null;
            String type = null;
            // Values for absent keys: length 0, with type and md5 null.
            int length = 0;
            String md5 = null;
            while (JsonToken.END_OBJECT != jp.nextToken())
            {
                final String fieldName = jp.getCurrentName();
                jp.nextToken();

                if ("href".equals(fieldName))
                    href = jp.getText();
                else if ("type".equals(fieldName))
                    type = jp.getText();
                else if ("length".equals(fieldName))
                    length = jp.getValueAsInt();
                else if ("md5".equals(fieldName))
                    md5 = jp.getText();
                else
                    jp.skipChildren();
            }

            // Only href is required; a resource without it fails the whole manifest.
            if (href == null)
                throw new JsonParseException(jp, "Missing resource href");
            resources.add(new Resource(href, type, length, md5));
        }
        return resources;
    }
}
