/*
 * Holds a rendered page result for the client; status and pageNum stay -1 until filled.
 */
package com.bosch.kitchenexperience.droid.pdf;

import android.graphics.Rect;

import com.bosch.kitchenexperience.droid.image.RefCountedPdfBitmap;

public class PdfPageBitmapResponse
{
	// --- client grabs the following

	public int status = -1;
	public int pageNum = -1;
	public RefCountedPdfBitmap refPdfBitmap = null;
	public Rect cropBox = null;
}
