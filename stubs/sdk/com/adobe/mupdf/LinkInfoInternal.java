// Stand-in for the PDF renderer's link to a page of the same document (com.adobe.mupdf, not
// served by any registry), written from PdfAssetView; pageNumber counts from 0.
package com.adobe.mupdf;

public class LinkInfoInternal extends LinkInfo
{
    public final int pageNumber;

    public LinkInfoInternal(float left, float top, float right, float bottom, int pageNumber)
    {
        super(left, top, right, bottom);
        this.pageNumber = pageNumber;
    }
}
