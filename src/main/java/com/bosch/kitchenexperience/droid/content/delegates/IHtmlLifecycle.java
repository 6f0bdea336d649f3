package com.bosch.kitchenexperience.droid.content.delegates;

/**
 * Implemented alongside the content lifecycle by web content delegates that must wait for a page
 * load.
 */
public interface IHtmlLifecycle {

    /**
     * Notifies the receiver that it is safe to make visible the html contents. This should be
     * called when the the html contents have been fully loaded and rendered onto the UI.
     */
    void onPageFinished();
}
