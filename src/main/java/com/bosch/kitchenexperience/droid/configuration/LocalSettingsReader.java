/*
 * Reads the bundled application_settings raw resource into a flat map from slash-joined setting
 * paths to values. getSettings opens the resource and passes it, with an empty map, to the nested
 * parser. The parser reads only Android elements below the root and turns nested elements into
 * path keys recursively. Renditions and publication id choices are stored as lists, and the
 * marketplace as a single name. The map is filled in place, so an error stops parsing but keeps
 * the entries already stored.
 */
package com.bosch.kitchenexperience.droid.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.BaseXmlParser;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class LocalSettingsReader {
    private Context _context;

    @Inject
    public LocalSettingsReader(Context context) {
        _context = context;
    }

    /**
     * Errors are logged, never thrown. A missing resource gives an empty map, and an XML or read
     * failure partway through gives the entries parsed before it.
     */
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<String, Object>();
        try {
            AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().openRawResource(R.raw.application_settings), settings);
        } catch (Resources.NotFoundException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        }

        return settings;
    }

    private static class AppSettingsXmlParser extends BaseXmlParser {

        public static void parseAppSettingsXml(InputStream in, Map<String, Object> settings) throws XmlPullParserException, IOException {
            XmlPullParser parser = createParser(in);
            parser.nextTag();
            try {
                final String settingsString = "Settings";
                // A start tag named Settings is neither processed nor passed to skipTag, so the
                // loop steps into it. Android elements are processed and any other element goes to
                // skipTag. The loop ends at the first end tag it meets at this level.
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG; eventType = parser.next()) {
                    // In case there is no tag, go on
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    String tagName = parser.getName();
                    if (!settingsString.equals(tagName)) {
                        if ("Android".equals(tagName)) {
                            processAndroidTag(parser, settings);
                        } else {
                            skipTag(parser);
                        }
                    }
                }
            } finally {
                // The stream is closed whether parsing succeeds or fails. A failure while closing
                // is swallowed so that it cannot replace the original exception.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                        // failures on closing the stream are ignored
                    }
                }
            }
        }

        /**
         * @param parser The XmlPullParser to read information from.
         * @param settings The settings store we're retrieving data for.
         */
        private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings) throws XmlPullParserException, IOException {
            // Moving past the Android start tag puts processSubTag on that element's first child.
            // The empty path means top-level keys get no prefix.
            parser.next();
            String path = "";
            processSubTag(parser, settings, path);
        }

        /**
         * Will process any subtag Android/supportedRenditions/Backdoor
         * 
         * @param parser The XmlPullParser to read information from.
         * @param settings The settings store we're retrieving data for.
         * @param path The setting path of the current element
         */
        private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String path) throws XmlPullParserException,
                IOException {
            // Each call walks one element's children and returns at that element's end tag; the
            // caller's loop then moves past it.
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG; eventType = parser.next()) {

                // In case there is no tag, go on
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String tagName = parser.getName();

                // Process the renditions
                if (path.startsWith("SupportedRenditions") && tagName.equals("Rendition")) {
                    // A Rendition under SupportedRenditions is collected from its attributes, and
                    // it still goes through the text handling below.
                    processRenditionTag(parser, settings);
                }
                // Process the backdoor
                else if (path.startsWith("Backdoor/PublicationIdChoices")
                        && tagName.equals("PublicationIdChoice")) {
                    // Choices are collected under this fixed key, so every choice lands in one
                    // list whatever deeper path the element sits at.
                    processPairChoiceTag(parser, settings, "Backdoor/PublicationIdChoices");
                }
                // Process any element
                String result = readXmlTextNoFail(parser).trim();

                // If marketplace is found we suppose it is the one.
                if (path.startsWith("Marketplace")
                        && (tagName.equals("GooglePlay")
                                || tagName.equals("Amazon")
                                || tagName.equals("Samsung"))) {
                    // Only the element's name is stored. For example, a Marketplace element
                    // containing an empty GooglePlay element maps "Marketplace" to "GooglePlay". A
                    // later matching element overwrites it.
                    settings.put("Marketplace", tagName);
                }
                    
                // An element with text becomes a leaf: SomeGroup containing Name with text " x "
                // stores key "SomeGroup/Name" with value "x". Empty text marks a container, whose
                // children are read with the path extended by the tag name and a slash.
                if (!Strings.isNullOrEmpty(result)) {
                    settings.put(path + tagName, result);
                } else {
                    processSubTag(parser, settings, path + tagName + '/');
                }
            }
        }

        /** Handles a single rendition XML tag */
        private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings) {
            String shortEdgeStr = parser.getAttributeValue(null, "ShortEdge");
            String longEdgeStr = parser.getAttributeValue(null, "LongEdge");

            // Both attributes are required; a rendition missing either one is ignored.
            if (shortEdgeStr == null || longEdgeStr == null) {
                return;
            }

            // Ignore the tag if we cannot extract the rendition.
            Integer shortEdge = Ints.tryParse(shortEdgeStr);
            Integer longEdge = Ints.tryParse(longEdgeStr);
            // Ints.tryParse returns null for text that is not numeric or falls outside the int
            // range. So ShortEdge="abc" drops the tag instead of throwing.
            if (shortEdge == null || longEdge == null) {
                return;
            }

            @SuppressWarnings("unchecked")
            Collection<Dimension> renditions = (Collection<Dimension>) settings.get("SupportedRenditions");
            if (renditions == null) {
                renditions = new ArrayList<Dimension>();
                settings.put("SupportedRenditions", renditions);
            }
            try {
                // Dimension takes the long edge first: ShortEdge 768 and LongEdge 1024 add
                // Dimension(1024, 768). If this raises an IllegalArgumentException, it is logged
                // and the rendition is dropped.
                renditions.add(new Dimension(longEdge, shortEdge));
            } catch (IllegalArgumentException illegalException) {
                DpsLog.e(DpsLogCategory.SETTINGS, illegalException);
            }
        }

        /** Handles a Pair choice XML tag */
        private static void processPairChoiceTag(XmlPullParser parser, Map<String, Object> settings, String path) {
            String firstTag = parser.getAttributeValue(null, "Name");
            String secondTag = parser.getAttributeValue(null, "Value");

            // A choice needs both Name and Value attributes; without either, it is ignored.
            if (firstTag == null || secondTag == null) {
                return;
            }

            @SuppressWarnings("unchecked")
            Collection<Pair<String, String>> pairChoices = (Collection<Pair<String, String>>) settings.get(path);
            if (pairChoices == null) {
                pairChoices = new ArrayList<Pair<String, String>>();
                settings.put(path, pairChoices);
            }
            try {
                pairChoices.add(new Pair<String, String>(firstTag, secondTag));
            } catch (IllegalArgumentException illegalException) {
                DpsLog.e(DpsLogCategory.SETTINGS, illegalException);
            }
        }
    }
}
