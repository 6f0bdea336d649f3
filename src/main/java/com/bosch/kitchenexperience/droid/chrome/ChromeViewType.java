/*
 * Lists the style sections a theme can customize. Each constant carries the key string its
 * toString returns, such as "toast" for TOAST_STYLE.
 */
package com.bosch.kitchenexperience.droid.chrome;

/**
 * Valid types of view styles that can be customized.
 */
public enum ChromeViewType {
    APP_STYLE("app"),
    NAVIGATION_BAR_STYLE("navigationBar"),
    ARTICLE("article"),
    STATUS_BAR_STYLE("statusBar"),
    SEARCH("search"),
    TOAST_STYLE("toast"),
    ACCOUNT("account"),
    SIGN_IN("signin"),
    PAYWALL_STYLE("paywall"),
    APP_MENU_STYLE("appMenu"),
    LOADING_STYLE("loading"),
    UPDATE_PILL_STYLE("updateAvailableButton"),
    SETTINGS("settings");

    private final String text;

    ChromeViewType(String text) {
        this.text = text;
    }

    /**
     * Returns the key rather than the constant name, so string conversions yield keys like
     * "appMenu".
     */
    @Override
    public String toString() {
        return text;
    }
}
