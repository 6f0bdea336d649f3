/*
 * Replaces each {{token}} in a template with a formatted value from a content element.
 * parseTokenString scans the template with the token pattern, asks getTokenValue for each name and
 * splices the result in. formatDate and formatVersion turn dates and version strings into text.
 * The class keeps no state and all its methods are static.
 */
package com.bosch.kitchenexperience.droid.browseview.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.ContentElement;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the {{token}} placeholders of a card template's text with the metadata of the card's
 * content element, e.g. "{{title}} by {{author}}".
 * <p>
 * Tokens: title, shortTitle, abstract, shortAbstract, author, department, category, importance,
 * keywords (comma separated), published (the availability date, else the publish date),
 * availabilityDate and version (an integer). Unknown tokens and missing values become empty.
 */
public final class ReplacementTokenParser {

    /**
     * Matches a name of ASCII letters only, with optional spaces inside the braces. "{{ title }}"
     * matches, while "{{title2}}" or "{{short-title}}" does not and stays in the output as
     * written.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\\{\\{\\s*([A-Za-z]+)\\s*\\}\\}");

    private ReplacementTokenParser() {
    }

    public static String parseTokenString(String template, ContentElement<?> content, Context context) {
        // A null template gives an empty string rather than null.
        if (template == null) {
            return "";
        }
        Matcher matcher = TOKEN_PATTERN.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // With no content every token resolves to null and is removed, so "{{title}} by
            // {{author}}" becomes " by ".
            String value = content != null ? getTokenValue(matcher.group(1), content, context) : null;
            // quoteReplacement escapes '$' and '\' in the value. Unquoted, a title such as "Save
            // $5" would be read as a reference to group 5 and throw.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : ""));
        }
        // Copies the text after the last token, or the whole template when nothing matched.
        matcher.appendTail(result);
        return result.toString();
    }

    private static String getTokenValue(String token, ContentElement<?> content, Context context) {
        // Token names are case sensitive: "Title" falls to the default branch, is logged and
        // becomes empty.
        switch (token) {
            case "title":
                return content.getTitle();
            case "shortTitle":
                return content.getShortTitle();
            case "abstract":
                return content.getAbstract();
            case "shortAbstract":
                return content.getShortAbstract();
            case "author":
                return content.getAuthor();
            case "department":
                return content.getDepartment();
            case "category":
                return content.getCategory();
            case "importance":
                return content.getImportance();
            case "keywords":
                List<String> keywords = content.getKeywords();
                // An empty list joins to an empty string. A null list gives null, which
                // parseTokenString also turns into empty.
                return keywords != null ? TextUtils.join(", ", keywords) : null;
            case "published":
                Date date = content.getAvailabilityDate();
                // The availability date wins; the publish date is used only when it is null.
                return formatDate(date != null ? date : content.getPublished(), context);
            case "availabilityDate":
                return formatDate(content.getAvailabilityDate(), context);
            case "version":
                return formatVersion(content.getVersion());
            default:
                DpsLog.w(DpsLogCategory.CARD_VIEW, "Unknown card template token: %s", token);
                return null;
        }
    }

    private static String formatDate(Date date, Context context) {
        // Uses the medium date style of the context's locale; a null date stays null, so the token
        // becomes empty.
        return date != null ? DateFormat.getMediumDateFormat(context).format(date) : null;
    }

    /**
     * Versions are integer strings; anything else counts as version 0.
     */
    private static String formatVersion(String version) {
        // Starting at 0 means a null version gives "0", with no warning.
        int value = 0;
        if (version != null) {
            try {
                // Surrounding whitespace is trimmed, so " 12 " gives "12"; "1.5" or "12a" throws,
                // is logged, and leaves 0.
                value = Integer.parseInt(version.trim());
            } catch (NumberFormatException e) {
                DpsLog.w(DpsLogCategory.CARD_VIEW, "Version is not an integer: %s", version);
            }
        }
        return Integer.toString(value);
    }
}
