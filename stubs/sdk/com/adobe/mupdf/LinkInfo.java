// Stand-in for the PDF renderer's page link (com.adobe.mupdf, a MuPDF binding not served by any
// registry), written from PdfAssetView: rect is the link's area in page points with the origin at
// the page's top left; scaledRect is set by the view.
package com.adobe.mupdf;

import android.graphics.RectF;

public class LinkInfo
{
    public final RectF rect;
    public RectF scaledRect;

    public LinkInfo(float left, float top, float right, float bottom)
    {
        rect = new RectF(left, top, right, bottom);
    }
}
