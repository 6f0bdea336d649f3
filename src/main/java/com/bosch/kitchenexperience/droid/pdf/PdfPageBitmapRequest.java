/*
 * Carries a client's parameters for rendering one region of a PDF page into a bitmap.
 */
package com.bosch.kitchenexperience.droid.pdf;

import android.graphics.Rect;

import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.HorizontalJustification;
import com.bosch.kitchenexperience.droid.articlemodel.ScalingBehavior;
import com.bosch.kitchenexperience.droid.articlemodel.VerticalJustification;

public class PdfPageBitmapRequest
{
	// --- client setup the following

	public String filePath = null;
	public int pageNum = -1;
	public double zoomLevel = 1.0;
	public double anchorZoomLevel = 1.0;
	/**
	 * srcRect sets the bitmap size and its top-left offset within the zoomed page, whose size is
	 * declaredSize times zoomLevel; for example, 600x800 at zoom 1.5 renders a 900x1200 page.
	 */
	public Rect srcRect = null;
	public Dimension declaredSize = null;
	public Dimension windowSize = null;
	public Rect viewportRect = null;
	public Rect drawRect = null;
	public boolean isOverlay = false;
	public ScalingBehavior scalingBehavior = null;
	public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;
	public VerticalJustification verticalJustification = VerticalJustification.TOP;
}
