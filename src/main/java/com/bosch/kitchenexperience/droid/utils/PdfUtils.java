/*
 * Layout math for placing a PDF page inside a window. calculateOverlayRect turns window size,
 * crop-box size, scaling mode, zoom and justification into a destination rectangle.
 * calculateOverlaySrcRectClippedToViewport takes that rectangle's top-left corner as an offset,
 * places the zoomed page there, clips it to the viewport and maps the result back into page
 * coordinates. The remaining helpers bound scaling by the bitmap size limit and strip a page
 * suffix from a path.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.HorizontalJustification;
import com.bosch.kitchenexperience.droid.articlemodel.PdfAsset;
import com.bosch.kitchenexperience.droid.articlemodel.ScalingBehavior;
import com.bosch.kitchenexperience.droid.articlemodel.VerticalJustification;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.image.BitmapFactory;

import javax.inject.Inject;

public class PdfUtils {
    /**
     * Filled by static injection, not by any constructor, so it stays null until that injection
     * has run.
     */
    @Inject static PreferencesService _preferencesService;
    
    public static boolean enableMuPDF = true;
    
    /**
     * Each side is rounded on its own: 101x50 at 0.5 gives 51x25, because Math.round(50.5) is 51.
     */
    public static Dimension calScaledSize(Dimension oldSize, double newScale) {
        return new Dimension((int)Math.round(oldSize.width * newScale), (int)Math.round(oldSize.height * newScale));
    }

    /**
     * After logging, returns null when either size is null or reports isNull. ISOMORPHIC fits the
     * page and keeps its aspect ratio, and ANISOMORPHIC stretches each axis to the window. Any
     * other mode, null included, applies zoomLevel to both axes. Example: window 1000x800, crop
     * box 500x500, ISOMORPHIC gives scales 2.0 and 1.6, so min 1.6 and a page of 800x800.
     * Centering puts it at tx 100, ty 0, giving Rect(100, 0, 900, 800).
     */
    public static Rect calculateOverlayRect(        Dimension windowSize, 	Dimension cropBoxSize, 	ScalingBehavior scalingBehavior, 
        double zoomLevel, VerticalJustification vertJustification, HorizontalJustification horzJustification) 
    {  	
        Rect overlayRect = null;
        if (windowSize == null || windowSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect windowSize is null");
        }
        else if (cropBoxSize == null || cropBoxSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect cropBoxSize is null");
        }
        else {
            double xScale = windowSize.width / (double) cropBoxSize.width;
            double yScale = windowSize.height / (double) cropBoxSize.height;

            if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
                xScale = yScale = Math.min(xScale, yScale);
            } 
            else if (scalingBehavior == ScalingBehavior.ANISOMORPHIC) 	{
                // leave unchanged
            } else {
                xScale = yScale = zoomLevel;
            }

            int tx = 0;
            int ty = 0;
            // The scaled size is capped at the window size, so the offsets below are never
            // negative even when the zoom overflows the window.
            int scaledWidth = (int) Math.min(Math.round(cropBoxSize.width * xScale), windowSize.width);
            int scaledHeight = (int) Math.min(Math.round(cropBoxSize.height * yScale), windowSize.height);

            if (vertJustification == VerticalJustification.TOP) {
                ty =  0;
            } else if (vertJustification == VerticalJustification.BOTTOM) {
                ty = windowSize.height - scaledHeight;
            } else {
                // Any vertical justification other than TOP or BOTTOM, null included, centers, and
                // integer division drops an odd leftover pixel; the horizontal branch below works
                // the same way.
                ty = (windowSize.height - scaledHeight) / 2;
            }

            if (horzJustification == HorizontalJustification.LEFT) {
                tx = 0;
            } else if (horzJustification == HorizontalJustification.RIGHT) {
                tx = windowSize.width - scaledWidth;
            } else {
                tx = (windowSize.width - scaledWidth) / 2;
            }

            overlayRect = new Rect(tx, ty, tx + scaledWidth, ty + scaledHeight);
        }
        return overlayRect;
    }

    /**
     * Here the page size is always crop box times zoomLevel and is not capped to the window; only
     * its offset comes from calculateOverlayRect. Example: window 1200x1200, crop box 500x500,
     * zoom 2, centered gives a page of 1000x1000 at (100,100). A viewport of (0,0,600,600) clips
     * it to (100,100,600,600), and removing the offset gives (0,0,500,500).
     */
    public static Rect calculateOverlaySrcRectClippedToViewport(Dimension windowSize, 
        Dimension cropBoxSize, Rect viewportRect, ScalingBehavior scalingBehavior, double zoomLevel, 
        VerticalJustification vertJustification, HorizontalJustification horzJustification)
    {
        int scaledSrcWidth = (int) Math.round(cropBoxSize.width * zoomLevel);
        int scaledSrcHeight = (int) Math.round(cropBoxSize.height * zoomLevel);
        Rect scaledSrcRect = new Rect(0, 0, scaledSrcWidth, scaledSrcHeight);

        Point scaledSrcOffset = PdfUtils.calculateOverlayOffset(
            windowSize, cropBoxSize, scalingBehavior, zoomLevel, vertJustification, horzJustification);
        scaledSrcRect.offset(scaledSrcOffset.x, scaledSrcOffset.y);
        // A null or empty viewport skips clipping. Rect.intersect leaves the rect unchanged when
        // there is no overlap, so the rect is emptied explicitly.
        if (null != viewportRect && !viewportRect.isEmpty() && !scaledSrcRect.intersect(viewportRect)) {
            scaledSrcRect.setEmpty();
        }

        // now scaledSrcRect could have values in the form: left>0, 0, 0, right/bottom < width/height due to intersection with viewport.
        int left = (scaledSrcRect.left >= scaledSrcOffset.x) ? (scaledSrcRect.left - scaledSrcOffset.x) : scaledSrcRect.left;
        int top = (scaledSrcRect.top >= scaledSrcOffset.y) ? (scaledSrcRect.top - scaledSrcOffset.y) : scaledSrcRect.top;
        // The offset is subtracted only from an edge lying at or past it, which moves the clipped
        // rectangle back to page-relative coordinates while keeping its width and height.
        scaledSrcRect.set(left, top, left + scaledSrcRect.width(), top + scaledSrcRect.height());

        return scaledSrcRect;
    }

    /**
     * Ratio of BitmapFactory.MAX_BITMAP_SIZE to the page's larger side, for example
     * MAX_BITMAP_SIZE/2000 for a 2000x1500 page. Returns 1.0 when the asset is null or its size
     * reports isNull.
     */
    static public float calculateMaxAnchorScalingFactor(PdfAsset asset) {
        float scalingFactor = 1.0f;
        if (asset != null && !asset.size.isNull()) {
            int largerSize = Math.max(asset.size.width, asset.size.height);
            scalingFactor = BitmapFactory.MAX_BITMAP_SIZE / (float) largerSize;
        }
        return scalingFactor;
    }

    private static Point calculateOverlayOffset(Dimension windowSize,
            Dimension cropBoxSize, ScalingBehavior scalingBehavior, double zoomLevel,
            VerticalJustification vertJustification, HorizontalJustification horzJustification)
    {
        Rect overlayRect = PdfUtils.calculateOverlayRect(windowSize, cropBoxSize, scalingBehavior, zoomLevel, vertJustification, horzJustification);
        return new Point(overlayRect.left, overlayRect.top);
    }
    
    /**
     * Removes only a trailing '#' followed by digits: "doc.pdf#12" becomes "doc.pdf", while
     * "doc.pdf#a" is left unchanged.
     */
    public static String getSourceWithoutPageIndex(String filepathWithPageIndex) {
        return filepathWithPageIndex.replaceAll("#[0-9]+$", "");
    }
}
