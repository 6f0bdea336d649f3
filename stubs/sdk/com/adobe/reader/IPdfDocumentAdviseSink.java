// Stand-in for the second PDF engine's page-bitmap listener (com.adobe.reader, not served by any
// registry), written from pdf/PdfDocument and PdfAssetRenderer. Status 0 is success, 5 timed out,
// 6 aborted, 7 out of memory; any other status is a failure.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink
{
    void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
