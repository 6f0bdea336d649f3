/*
 * Reports whether viewer navigation is enabled for HTML content.
 */
package com.bosch.kitchenexperience.droid.webview;

public interface IHtmlContract {
    boolean isViewerNavigationEnabled(); 
}
