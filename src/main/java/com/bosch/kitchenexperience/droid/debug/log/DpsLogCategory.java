package com.bosch.kitchenexperience.droid.debug.log;

/**
 * Contains the tags/categories for logging
 * 
 */
public enum DpsLogCategory {
    /**
     * ACQUISITION_TRACKING
     */
    ACQUISITION_TRACKING("ACQUISITION_TRACKING", true),
    /**
     * ACTIVITY
     */
    ACTIVITY("ACTIVITY"),
    /**
     * ANALYTICS
     */
    ANALYTICS("ANALYTICS", false),
    /**
     * ARTICLE_CONTROLLER
     */
    ARTICLE_CONTROLLER("ARTICLE_CONTROLLER"),
    /**
     * ARTICLE_UPDATE
     */
    ARTICLE_UPDATE("ARTICLE_UPDATE"),
    /**
     * ARTICLE_VIEW
     */
    ARTICLE_VIEW("ARTICLE_VIEW"),
    /**
     * AUDIO
     */
    AUDIO("AUDIO"),
    /**
     * AUTHENTICATION
     */
    AUTHENTICATION("AUTHENTICATION"),
    /**
     * AUTH_VIEW
     */
    AUTH_VIEW("AUTH_VIEW"),
    /**
     * BACKDOOR
     */
    BACKDOOR("BACKDOOR"),

    /**
     * BITMAP_POOLING
     */
    BITMAP_POOLING("BITMAP_POOLING", false),
    /**
     * BROWSE_PAGE_DOWNLOAD
     */
    BROWSE_PAGE_DOWNLOAD("BROWSE_PAGE_DOWNLOAD"),
    /**
     * BROWSE_VIEW
     */
    BROWSE_VIEW("BROWSE_VIEW"),
    /**
     * CARD_VIEW
     */
    CARD_VIEW("CARD_VIEW"),
    /**
     * CHUNKS
     */
    CHUNKS("CHUNKS"),
    /**
     * CHROME_CUSTOMIZATION
     */
    CHROME_CUSTOMIZATION("CHROME_CUSTOMIZATION", true),
    /**
     * CONFIG
     */
    CONFIG("CONFIG"),
    /**
     * CONTENT_DOWNLOAD
     */
    CONTENT_DOWNLOAD("CONTENT_DOWNLOAD"),
    /**
     * CONTENT_LIFECYCLE
     */
    CONTENT_LIFECYCLE("CONTENT_LIFECYCLE"),
    /**
     * CONTENT_PROCESSING
     */
    CONTENT_PROCESSING("CONTENT_PROCESSING"),
    /**
     * CONTENT_UPDATE
     */
    CONTENT_UPDATE("CONTENT_UPDATE"),
    /**
     * DATABASE
     */
    DATABASE("DATABASE"),
    /**
     * DELIVERY
     */
    DELIVERY("DELIVERY"),
    /**
     * DOWNLOAD
     */
    DOWNLOAD("DOWNLOAD"),

    /**
     * Exactly 23 characters, the longest tag kept whole. Disabled by default, so every DpsLog call
     * for this category returns without logging.
     */
    IMAGE_SIZE_OPTIMIZATION("IMAGE_SIZE_OPTIMIZATION", false),

    /**
     * DRAWER
     */
    DRAWER("DRAWER"),
    /**
     * ENTITLEMENT
     */
    ENTITLEMENT("ENTITLEMENT"),
    /**
     * ENTITY_DOWNLOAD
     */
    ENTITY_DOWNLOAD("ENTITY_DOWNLOAD"),
    /**
     * EXTERNAL_INTENT_HANDLER
     */
    EXTERNAL_INTENT_HANDLER("EXTERNAL_INTENT_HANDLER"),
    /**
     * FILE_PURGE
     */
    FILE_PURGE("FILE_PURGE"),
    /**
     * FILTERED_COLLECTIONS
     */
    FILTERED_COLLECTIONS("FILTERED_COLLECTIONS"),
    /**
     * FRAGMENT
     */
    FRAGMENT("FRAGMENT"),

    /**
     * Disabled by default; DpsLog calls for this category do nothing.
     */
    GESTURE("GESTURE", false),
    /**
     * HTML
     */
    HTML("HTML"),
    /**
     * HUD
     */
    HUD("HUD"),
    /**
     * HYPERLINKS
     */
    HYPERLINKS("HYPERLINKS"),
    /**
     * JS_BRIDGE
     */
    JS_BRIDGE("JS_BRIDGE"),
    /**
     * LOGGING
     */
    LOGGING("LOGGING"),
    /**
     * MEMORY
     */
    MEMORY("MEMORY"),
    /**
     * METERING
     */
    METERING("METERING"),
    /**
     * MODEL
     */
    MODEL("MODEL"),
    /**
     * MSO
     */
    MSO("MSO"),
    /**
     * NAVIGATION_CONTROLLER
     */
    NAVIGATION_CONTROLLER("NAVIGATION_CONTROLLER"),
    /**
     * NETWORK
     */
    NETWORK("NETWORK"),
    /**
     * OFFERS
     */
    OFFERS("OFFERS"),
    /**
     * OPERATIONS
     */
    OPERATIONS("OPERATIONS"),

    /**
     * OVERLAYS
     */
    OVERLAYS("OVERLAYS"),
    /**
     * PARSING
     */
    PARSING("PARSING"),
    /**
     * PDF
     */
    PDF("PDF"),
    /**
     * PDF Fit Width
     */
    PDF_FIT_WIDTH("PDF_FIT_WIDTH"),
    /**
     * PDF Hyperlinks
     */
    PDF_HYPER_LINK("PDF_HYPER_LINK"),

    /**
     * Disabled by default; DpsLog calls for this category do nothing.
     */
    PERFORMANCE("PERFORMANCE", false),

    /**
     * PINNING
     */
    PINNING("PINNING"),
    /**
     * PLUGIN
     */
    PLUGIN("PLUGIN"),
    /**
     * PLUGIN_APPLICATION
     */
    PLUGIN_APPLICATION("PLUGIN_APPLICATION"),
    /**
     * PLUGIN_CONTEXT
     */
    PLUGIN_CONTEXT("PLUGIN_CONTEXT"),
    /**
     * PLUGIN_DEVICE
     */
    PLUGIN_DEVICE("PLUGIN_DEVICE"),
    /**
     * PLUGIN_ENTITLEMENT
     */
    PLUGIN_ENTITLEMENT("PLUGIN_ENTITLEMENT"),
    /**
     * PLUGIN_USER
     */
    PLUGIN_USER("PLUGIN_USER"),
    /**
     * PREFETCH
     */
    PREFETCH("PREFETCH"),
    /**
     * PREFLIGHT
     */
    PREFLIGHT("PREFLIGHT"),
    /**
     * PROOFING
     */
    PROOFING("PROOFING"),
    /**
     * PURCHASING
     */
    PURCHASING("PURCHASING"),
    /**
     * PUSH
     */
    PUSH("PUSH"),

    /**
     * Disabled by default; DpsLog calls for this category do nothing.
     */
    RENDERER("RENDERER", false),
    /**
     * SCROLL_VIEW
     */
    SCROLL_VIEW("SCROLL_VIEW"),
    /**
     * SETTINGS
     */
    SETTINGS("SETTINGS"),
    /**
     * SHARED_RESOURCE
     */
    SHARED_RESOURCE("SHARED_RESOURCE"),
    /**
     * TEMPORARY: used to create a temporary logging tag
     */
    TEMPORARY("TEMPORARY"),
    /**
     * TEST
     */
    TEST("TEST"),
    /**
     * UPGRADE
     */
    UPGRADE("UPGRADE"),
    /**
     * UTILS
     */
    UTILS("UTILS"),
    /**
     * VIDEO
     */
    VIDEO("VIDEO"),
    /**
     * VIEW_CONTROLLER
     */
    VIEW_CONTROLLER("VIEW_CONTROLLER"),
    /**
     * WEBVIEW
     */
    WEBVIEW("WEBVIEW");

    /**
     * True when the category is enabled for logging
     */
    private boolean _isEnabled = true;
    /**
     * String representing the category - used for 'tag' parameter in logcat format
     */
    private final String _tag;

    /**
     * @param tag the logcat tag, cut to at most 23 characters
     */
    DpsLogCategory(String tag) {
        // A null tag becomes a placeholder instead of failing in the length check below.
        if (tag == null) {
            tag = "INVALIDTAG";
        }

        // Logcat tags are limited to 23 characters, and older Android versions throw
        // IllegalArgumentException from Log.isLoggable for longer ones. A 24-character tag loses
        // its last character; EXTERNAL_INTENT_HANDLER and IMAGE_SIZE_OPTIMIZATION are exactly 23
        // and stay whole.
        _tag = (tag.length() > 23) ? tag.substring(0, 23) : tag;
    }

    /**
     * @param tag the logcat tag
     * @param enabled whether the category is enabled for logging
     */
    DpsLogCategory(String tag, boolean enabled) {
        // Delegates to the one-argument constructor for the tag handling, then replaces the
        // default of true.
        this(tag);
        _isEnabled = enabled;
    }

    /**
     * @return true if this category is enabled
     */
    public boolean isEnabled() {
        return _isEnabled;
    }

    /**
     * @return the tag for this category
     */
    public String getTag() {
        return _tag;
    }

}
