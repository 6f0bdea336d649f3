package com.bosch.kitchenexperience.droid.placeholder;

/**
 * Test settings to be shown in the notification tray. Also used as keys in the
 * persisted settings stored in the {@code PreferencesService}.
 */
/* package */enum TestSetting {
    /**
     * The constructor argument is the preference key and the value shown in the notification,
     * while the enum constant name is what onStartCommand matches against the intent action.
     * Changing a key loses any stored value for it.
     */
    FILL_SCREEN("EnableArticleFillScreen"),
    SKIP_COLLECTION_BROWSE_PAGE("SkipCollectionBrowsePage"),
    ENABLE_PEEKABOO_VIEW("EnablePeekabooView"),
    ENABLE_EXPLICIT_DOWNLOAD("EnableExplicitDownload"),
    DISABLE_CARD_PREFETCH("DisableCardPrefetch"),
    ENABLE_EXTENSIBILITY("EnableExtensibility"),
    ENABLE_PDF_RENDER_TIMER("EnablePdfRenderTimer"),
    ENABLE_PDF_HYPERLINK_OUTLINER("EnablePdfHyperlinkOutliner"),
    AUTO_APPLY_UPDATE("AutoApplyUpdate"),
    ENABLE_ANALYTICS_LOGGING("EnableAnalyticsLogging"),
    SIMULATE_LOW_MEMORY_CONDITION("SimulateLowMemoryCondition"),
    SHOW_BROWSE_ENTITY_VERSION("ShowBrowseEntityVersion"),
    DISABLE_EDGE_AUTH_TOKENS("DisableEdgeAuthTokens"),;

    public final String name;

    TestSetting(String name) {
        this.name = name;
    }
}
