/*
 * Draws the image clipped to a circle that fills the shorter side of the view, with an optional
 * white ring on top. onSizeChanged rebuilds the clip path for each new size. onDraw clips only the
 * image's own drawing to that path, then restores the canvas before drawing the ring, so the
 * ring's stroke is not cut by the clip.
 */
package com.bosch.kitchenexperience.droid.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image clipped to a circle, with an optional highlight ring (shown
 * on the splash screen while a retry is offered).
 */
public class CircularImageView extends ImageView {

    /**
     * The constructor multiplies this by the display density, so at density 3 the ring is 9 px
     * wide.
     */
    private static final float HIGHLIGHT_WIDTH_DIP = 3f;

    /**
     * Circle in view coordinates, rebuilt on every size change; it stays empty until the first
     * one, so nothing of the image shows before then.
     */
    private final Path _clipPath = new Path();
    private final Paint _highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean _isHighlightEnabled = false;

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _highlightPaint.setStyle(Paint.Style.STROKE);
        _highlightPaint.setStrokeWidth(HIGHLIGHT_WIDTH_DIP * context.getResources().getDisplayMetrics().density);
        _highlightPaint.setColor(Color.WHITE);
    }

    /**
     * Shows or hides the highlight ring around the image.
     */
    public void setHightlightEnabled(boolean enabled) {
        // Only a real change triggers a redraw, so repeated calls with the same value cost
        // nothing.
        if (_isHighlightEnabled != enabled) {
            _isHighlightEnabled = enabled;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        _clipPath.reset();
        // The circle is centred and its radius is half the shorter side: a 200×100 view gets
        // radius 50 at (100, 50).
        _clipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring keeps the clip to the image alone; everything drawn after
        // restoreToCount is unclipped.
        int saveCount = canvas.save();
        canvas.clipPath(_clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);

        if (_isHighlightEnabled) {
            // A stroke straddles its path, so the radius is pulled in by half the stroke width to
            // keep the ring's outer edge inside the view: a 9 px stroke shrinks the radius by 4.5.
            float inset = _highlightPaint.getStrokeWidth() / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f - inset, _highlightPaint);
        }
    }
}
