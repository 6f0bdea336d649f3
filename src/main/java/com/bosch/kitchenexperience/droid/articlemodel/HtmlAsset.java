/*
 * Asset subtype for HTML content; it adds nothing beyond the base uri, source and size.
 */
package com.bosch.kitchenexperience.droid.articlemodel;

import android.net.Uri;

public class HtmlAsset extends Asset {

    public HtmlAsset(final Uri uri, final String source, final Dimension size) {
        super(uri, source, size);
    }
}
