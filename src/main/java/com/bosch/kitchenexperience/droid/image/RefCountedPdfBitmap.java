/*
 * Pairs a pooled bitmap with the geometry of the PDF page region drawn into it. The viewport, draw
 * rect and scaling factor go into fields inherited from RefCountedBitmap, and the source rect and
 * crop box are kept here. Each setter only stores the reference it is given and computes nothing.
 */
package com.bosch.kitchenexperience.droid.image;

import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

/**
 * A pooled bitmap holding a rendered region of a PDF page, with the geometry it was rendered for.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap
{
    private Rect _sourceRect = null;
    private Rect _cropBox = null;

    /**
     * Package-private, so instances are created only from within the image package.
     */
    RefCountedPdfBitmap(final SharedBitmap sharedBitmap, final Options options)
    {
        super(sharedBitmap, options);
    }

    public void setViewport(final Rect viewport)
    {
        _viewport = viewport;
    }

    /**
     * The region of the scaled page that was rendered into the bitmap.
     */
    public void setSourceRect(final Rect sourceRect)
    {
        _sourceRect = sourceRect;
    }

    public void setDrawRect(final Rect drawRect)
    {
        _drawRect = drawRect;
    }

    public void setScalingFactor(final float scalingFactor)
    {
        _scalingFactor = scalingFactor;
    }

    public void setCropBox(final Rect cropBox)
    {
        _cropBox = cropBox;
    }

    /**
     * The page's crop box as the PDF engine reported it; null when the engine reports none.
     */
    public Rect getCropBox()
    {
        return _cropBox;
    }
}
