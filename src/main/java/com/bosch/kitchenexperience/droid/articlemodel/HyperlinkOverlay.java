package com.bosch.kitchenexperience.droid.articlemodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay {
    public Uri uri;
    public String uriDescription;
    // src specified by article, as opposed to uri, rewritten by resolver
    // not present if state asset not specified
    public String upStateAssetSource;
    public String downStateAssetSource;

    // not present if state asset not specified or if binary does not exist and uri is not downloadable
    public Uri upStateAssetUri;
    public Uri downStateAssetUri;

    /**
     * Both flags default to false unless the article sets them.
     */
    public boolean requestNavigationConfirmation;
    public boolean openInApplication;

    public HyperlinkOverlay(String id) {
        super(id);

        requestNavigationConfirmation = false;
        openInApplication = false;
    }
}
