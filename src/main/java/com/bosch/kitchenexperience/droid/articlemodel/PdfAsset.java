package com.bosch.kitchenexperience.droid.articlemodel;

import android.net.Uri;

import com.adobe.mupdf.LinkInfo;
import com.bosch.kitchenexperience.droid.utils.PdfUtils;

/**
 * Metadata for attributes which are specific to pdf asset
 * uri points to the base-document asset i.e. pdf,
 * src excludes any additional attribute for pagenumber etc
 */
public class PdfAsset extends Asset {

    public int pageIndex;
    public LinkInfo[] hyperLinks;

    public PdfAsset(final Uri uri, final String source, final int pageIndex, final Dimension size) {
        // The stored source has the page part removed; the page is kept separately in pageIndex.
        super(uri, PdfUtils.getSourceWithoutPageIndex(source), size);
        this.pageIndex = 0;
        // Links stay null until assigned after construction.
        this.hyperLinks = null;

        // Overwrites the 0 set above with the requested page index.
        this.pageIndex = pageIndex;
    }

}
