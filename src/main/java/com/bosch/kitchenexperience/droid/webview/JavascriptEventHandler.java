/*
 * Receives scroll events and scroll-permission queries forwarded from page JavaScript.
 */
package com.bosch.kitchenexperience.droid.webview;

public interface JavascriptEventHandler {
    boolean canScroll (int scrollX, int scrollY, int deltaX, int deltaY);
    void onJSEvent(String eventType, int scrollX, int scrollY, int deltaX, int deltaY, boolean consumed);
}
