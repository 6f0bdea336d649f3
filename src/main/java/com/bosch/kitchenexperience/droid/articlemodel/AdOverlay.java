/*
 * Data model for an ad overlay: slot name, provider, keyword sets and key-value pairs, all
 * starting empty rather than null.
 */
package com.bosch.kitchenexperience.droid.articlemodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay {
    public String slotName;
    public String provider;

    public Set<String> keywords;
    public Set<String> blockingKeywords;

    public Map<String, String> keyValues;

    public AdOverlay(String id) {
        super(id);

        provider = "";
        slotName = "";

        // Linked collections keep insertion order, and the sets drop duplicate keywords.
        keywords = new LinkedHashSet<>();
        blockingKeywords = new LinkedHashSet<>();

        keyValues = new LinkedHashMap<>();
    }

}
