/*
 * Reads the theme manifest JSON with Jackson into a ChromeThemeDescriptor. The named styles, the
 * view-to-style lists, the visibility strings, the HUD map and the pinch-zoom setting are each
 * parsed by their own helper. Invalid or absent values become null or are skipped rather than
 * raising errors; only I/O or malformed JSON throws. The ObjectMapper created in the constructor
 * is reused for every parse.
 */
package com.bosch.kitchenexperience.droid.chrome;

import android.graphics.Color;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ChromeParser {

    private ObjectMapper _objectMapper;
    /**
     * Accepts only "#RRGGBB" or "#RGB" in either case. Alpha-bearing forms and named colors are
     * rejected, so they parse as null.
     */
    private static final Pattern _colorPattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");

    @Inject
    public ChromeParser() {
        this._objectMapper = new ObjectMapper();
    }

    public ChromeThemeDescriptor parseThemeFile(InputStream  theme) throws IOException {
        ChromeThemeDescriptor result = new ChromeThemeDescriptor();
        // readTree throws an IOException for unreadable or malformed JSON, and that exception
        // propagates to the caller.
        JsonNode tree = this._objectMapper.readTree(theme);


        // theme name
        result.name = tree.path("name").textValue();

        // styles
        JsonNode stylesNode = tree.path("styles");
        // path() returns MissingNode instead of null when the key is absent, which is why this
        // check looks for that type. A "styles" value that is not an object gives an empty map.
        if (stylesNode != null && !(stylesNode instanceof MissingNode)) {
            result.styles = new HashMap<>();

            Iterator<Map.Entry<String, JsonNode>> fields = stylesNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> nextNode = fields.next();
                ChromeStyleDescriptor styleDescriptor = parseChromeStyleDescriptor(nextNode.getValue());
                if (styleDescriptor != null) {
                    result.styles.put(nextNode.getKey(), styleDescriptor);
                }
            }
        }

        // views
        JsonNode viewsNode = tree.path("views");
        if (viewsNode != null && !(viewsNode instanceof MissingNode)) {
            result.views = new HashMap<>();

            Iterator<Map.Entry<String, JsonNode>> fields = viewsNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> nextNode = fields.next();
                // Each entry is a list of {view, style} pairs and becomes a map from view name to
                // style name. ChromeCustomization reads only the "defaultStyles" entry.
                Map<String, String> views = parseViewStyleArray(nextNode.getValue());
                result.views.put(nextNode.getKey(), views);
            }
        }

        // other simple properties
        result.menuVisibility = tree.path("menuVisibility").textValue();
        result.signInVisibility = tree.path("signInVisibility").textValue();
        // path() never returns null here, so an absent "hudVisibility" reaches the helper as a
        // MissingNode, has no fields, and ends up as null.
        result.hudVisiblity = parseHudVisibility(tree.path("hudVisibility"));
        // An absent "pinchZoom" is a non-text MissingNode, so it becomes an empty map, not null.
        // An empty map leaves pinch zoom enabled for every article type.
        result.pinchZoom = parsePinchZoom(tree.path("pinchZoom"));

        return result;
    }

    private ChromeStyleDescriptor parseChromeStyleDescriptor(JsonNode node) {
        ChromeStyleDescriptor result = new ChromeStyleDescriptor();

        // parse colors
        result.backgroundColor = parseColor(node.path("background-color"));
        result.backgroundOpacity = parseFloat(node.path("background-opacity"));
        result.primaryColor = parseColor(node.path("primary-color"));
        result.primaryOpacity = parseFloat(node.path("primary-opacity"));
        result.secondaryColor = parseColor(node.path("secondary-color"));
        result.secondaryOpacity = parseFloat(node.path("secondary-opacity"));

        // parse font values
        result.fontFace = node.path("font-face").textValue();
        result.fontColor = parseColor(node.path("font-color"));
        // Opacities are parsed as floats from any JSON number, so 1 becomes 1.0f. Font size and
        // bar style must be JSON integers.
        result.fontOpacity = parseFloat(node.path("font-opacity"));
        result.fontSize = parseInt(node.path("font-size"));

        result.fontColorHighlighted = parseColor(node.path("font-color-highlighted"));
        result.fontFaceHighlighted = node.path("font-face-highlighted").textValue();
        result.fontOpacityHighlighted = parseFloat(node.path("font-opacity-highlighted"));

        result.selectionColor = parseColor(node.path("selection-color"));
        result.selectionOpacity = parseFloat(node.path("selection-opacity"));
        result.barStyle = parseInt(node.path("bar-style"));

        result.hyperlinkFontColor = parseColor(node.path("hyperlink-font-color"));
        result.hyperlinkFontFace = node.path("hyperlink-font-face").textValue();
        result.hyperlinkFontOpacity = parseFloat(node.path("hyperlink-font-opacity"));

        return result;
    }

    /**
     * A non-array value gives an empty map. Entries missing "view" or "style", or holding
     * non-string values, are skipped. If a view appears twice, the later pair wins.
     */
    private Map<String, String> parseViewStyleArray(JsonNode styleArray) {
        Map<String, String> result = new HashMap<>();

        if (styleArray.isArray()) {
            for (int i = 0; i < styleArray.size(); i++) {
                JsonNode arrayValue = styleArray.get(i);
                String view = arrayValue.path("view").textValue();
                String style = arrayValue.path("style").textValue();
                if (view != null && style != null) {
                    result.put(view, style);
                }
            }
        }

        return result;
    }

    private Map<String, String> parseHudVisibility(JsonNode hudVisibility) {
        Map<String, String> result = null;

        if (hudVisibility != null) {
            result = new HashMap<>();
            Iterator<Map.Entry<String, JsonNode>> fields = hudVisibility.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> next = fields.next();
                String visibility = next.getValue().textValue();
                if (!Strings.isNullOrEmpty(visibility)) {
                    result.put(next.getKey(), visibility);
                } else {
                    DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "Invalid hud visibility value.");
                }
            }

            // The result is null rather than an empty map, so ChromeCustomization.getHudVisibility
            // treats a section with no usable values the same as an absent section and returns
            // DEFAULT.
            if (result.isEmpty()) {
                result = null;
            }
        }

        return result;
    }

    private Object parsePinchZoom(JsonNode jsonNode) {
        Object result = null;

        if (jsonNode != null) {

            // A string applies to every article type. Any other node is read as an object, and
            // only its non-empty string values are kept.
            if (jsonNode.isTextual()) {
                result = jsonNode.textValue();
            } else {
                Map<String, String> map = new HashMap<>();
                result = map;

                Iterator<Map.Entry<String, JsonNode>> fields = jsonNode.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> next = fields.next();
                    String pinchZoom = next.getValue().textValue();
                    if (!Strings.isNullOrEmpty(pinchZoom)) {
                        map.put(next.getKey(), pinchZoom);
                    } else {
                        DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "Invalid pinch zoom value.");
                    }
                }
            }
        }

        return result;
    }

    private Integer parseColor(JsonNode colorNode) {
        String colorHex = colorNode.textValue();

        if (colorHex == null || !_colorPattern.matcher(colorHex).matches()) {
            return null;
        }
        // The three-digit form is expanded by doubling each digit. For example, "#abc" becomes
        // "#aabbcc".
        if (colorHex.length() == 4) {
            colorHex = "#" + colorHex.charAt(1) + colorHex.charAt(1) + colorHex.charAt(2) + colorHex.charAt(2)
                    + colorHex.charAt(3) + colorHex.charAt(3);
        }
        // Color.parseColor returns an opaque ARGB int for six-digit input; for example, "#aabbcc"
        // gives 0xFFAABBCC.
        return Color.parseColor(colorHex);
    }

    private Float parseFloat(JsonNode numberNode) {
        return (numberNode != null && numberNode.isNumber()) ? numberNode.floatValue() : null;
    }

    private Integer parseInt(JsonNode numberNode) {
        // isInt rejects 12.0 and "12", so those values are treated as absent and return null.
        return (numberNode != null && numberNode.isInt()) ? numberNode.intValue() : null;
    }
}
