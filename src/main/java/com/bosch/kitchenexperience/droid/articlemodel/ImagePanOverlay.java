package com.bosch.kitchenexperience.droid.articlemodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay {
    /**
     * Fractions of the image, not pixels; defaults to the centre.
     */
    public PointF anchorPoint;         // X,Y position of the zoomed image viewport.  (0.5,0.5) = Center, (0,0) = Top Left, (1,1) = Bottom Right
    /**
     * Left null until set; readers must handle a missing viewport.
     */
    public Rect initialViewport;    // Initial top-left X, Y position and screen width/height of viewport.
    public Asset asset;           // null only if created with proxy scratch version and when not provided with XML attribute

    public ImagePanOverlay(String id) {
        super(id);

        anchorPoint = new PointF(0.5f, 0.5f);
    }
}
