package com.bosch.kitchenexperience.droid.configuration;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Class for parsing configuration XML files. */
@Singleton
class ConfigurationParser extends BaseXmlParser {

    /**
     * Takes no dependencies of its own; any injected members come from BaseXmlParser through the
     * inject adapter.
     */
    @Inject
    public ConfigurationParser() {
    }

    /**
     * Parses the specified configuration XML stream and returns a map of all
     * viewer service endpoints and their URLs.
     * 
     * @param in the input stream from which the XML is read, must not be null.
     * @return a map of service endpoints, never null.
     * @throws IOException if an {@link IOException} occurs during reading.
     */
    public Map<String, String> parseViewerRoles(InputStream in) throws IOException {
        // map service endpoint names and their urls
        Map<String, String> endpoints = new HashMap<String, String>();

        try {

            XmlPullParser parser = createParser(in);
            // Moves to the root element. require then throws XmlPullParserException, rethrown as
            // IOException, unless the root is "result".
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "result");
            // Each child handler must consume its element through its end tag. Otherwise that
            // child's end tag would end this loop early.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String tagName = parser.getName();
                if (tagName.equals("apis")) {
                    // the apis tag is ignored
                    skipTag(parser);
                } else if (tagName.equals("endpoints")) {
                    // Several "endpoints" elements are merged. A name seen again overwrites the
                    // earlier URL.
                    endpoints.putAll(parseEndpoints(parser));
                } else {
                    DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", tagName);
                    skipTag(parser);
                }
            }
        } catch (XmlPullParserException e) {
            // Wrapped so callers handle one exception type. The partially filled map is discarded.
            throw new IOException(e);
        }

        // Empty, not null, when "result" has no "endpoints" child.
        return endpoints;
    }

    /**
     * Parses all endpoints from the specified XML pull parser and returns them
     * in a new map.
     * 
     * @param parser the XML pull parser to read from, must not be null.
     * @return a map of endpoint names and their values.
     * @throws IOException if an {@link IOException} occurs during reading.
     * @throws XmlPullParserException if an
     *             {@link XmlPullParserException} occurs during reading.
     */
    private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, String> endpoints = new HashMap<String, String>();

        parser.require(XmlPullParser.START_TAG, null, "endpoints");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // The key is the child's tag name and the value its text. With duplicate names, the
            // last one wins.
            endpoints.put(parser.getName(), readXmlTextNoFail(parser));
        }

        return endpoints;
    }

}
