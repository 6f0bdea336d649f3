package com.bosch.kitchenexperience.droid.articlemodel;

public class ImageOverlay extends Overlay {
    /**
     * Zero means fully transparent in ARGB.
     */
    public int backgroundColor; // ARGB
    public Asset asset; // null only if created with proxy scratch version and when not provided with XML attribute
    public ScalingBehavior scalingBehavior;
    public Asset thumbnail;
    public VerticalJustification verticalJustification;
    public HorizontalJustification horizontalJustification;
    public int pdfBackgroundColor;  // Default white

    public ImageOverlay(String id) {
        super(id);

        backgroundColor = 0;
        // Defaults place the image centred without scaling.
        scalingBehavior = ScalingBehavior.NONE;

        verticalJustification = VerticalJustification.CENTER;
        horizontalJustification = HorizontalJustification.CENTER;

        // -1 is 0xFFFFFFFF, opaque white in ARGB.
        pdfBackgroundColor = -1;
    }
}
