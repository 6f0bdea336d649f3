package com.bosch.kitchenexperience.droid.webview;

/**
 * Says which view a gesture is aimed at.
 */
public enum GestureTarget {

    /**
     * webview
     */
    WEBVIEW,

    /**
     * central view
     */
    CENTRAL,

    /**
     * not defined
     */
    UNKNOWN
}
