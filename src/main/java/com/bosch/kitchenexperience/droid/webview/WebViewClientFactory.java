/*
 * A singleton factory, created by the injection graph, that builds InAppBrowserClient instances
 * from one dynamic content item and a map of shared resources keyed by string.
 */
package com.bosch.kitchenexperience.droid.webview;

import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.SharedResource;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewClientFactory {
    @Inject
    public WebViewClientFactory() {
    }

    /**
     * Each call returns a new client, and the arguments are passed to it unchanged.
     */
    public InAppBrowserClient createInAppBrowserClient(final DynamicContent dynamicContent, final Map<String, SharedResource> sharedResources) {
        return new InAppBrowserClient(dynamicContent, sharedResources);
    }
}
