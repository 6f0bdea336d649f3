// Stand-in for the PDF renderer's link to a URI (com.adobe.mupdf, not served by any registry),
// written from PdfAssetView.
package com.adobe.mupdf;

public class LinkInfoExternal extends LinkInfo
{
    public final String url;

    public LinkInfoExternal(float left, float top, float right, float bottom, String url)
    {
        super(left, top, right, bottom);
        this.url = url;
    }
}
