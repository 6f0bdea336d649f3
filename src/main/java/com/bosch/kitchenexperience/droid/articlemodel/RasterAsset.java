package com.bosch.kitchenexperience.droid.articlemodel;

import android.net.Uri;

/**
 * This class groups together the different raster types understood by the KE.
 */
public class RasterAsset extends Asset {

    /**
     * Only passes through to Asset; the uri must not be null.
     */
    public RasterAsset(final Uri uri, final String source, final Dimension size) {
        super(uri, source, size);
    }
}
