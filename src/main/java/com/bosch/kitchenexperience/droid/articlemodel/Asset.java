package com.bosch.kitchenexperience.droid.articlemodel;

import android.net.Uri;

/**
 * An asset describes an underlying resource
 */
public abstract class Asset {
    public Uri uri;
    // src specified by article, as opposed to uri, rewritten by resolver
    // can be null if asset is not specified as XML attribute, e.g. in thumbnails
    public String source;
    /**
     * May be null; no size is required by this constructor.
     */
    public Dimension size;

    public Asset(final Uri uri, final String source, final Dimension size) {
        // Only checked when assertions are enabled; otherwise a null uri is stored as given.
        assert uri != null;
        this.uri = uri;
        this.source = source;
        this.size = size;
    }
}
