/*
 * Lays out up to five PeekabooView tiles side by side in one horizontal strip. onMeasure sizes the
 * strip to the parent's full width and one fifth of its height, and gives each tile an exact spec
 * one fifth of the width less 2 pixels. onLayout then places the tiles left to right as far-left,
 * near-left, in-view, near-right and far-right, leaving a 1-pixel gutter on each side of every
 * tile. Any slot that is null is skipped in both passes.
 */
package com.bosch.kitchenexperience.droid.placeholder.peekaboo;

import android.view.View;
import android.view.ViewGroup;

import com.bosch.kitchenexperience.droid.articlemodel.Dimension;

public class PeekabooController extends ViewGroup {

    private PeekabooView _inView;
    private PeekabooView _farLeft;
    private PeekabooView _farRight;
    private PeekabooView _nearLeft;
    private PeekabooView _nearRight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        int width = parentWidth;
        // The strip takes a fifth of the available height, so with a 1000-pixel-high spec it
        // measures 200.
        int height = parentHeight / 5;
        setMeasuredDimension(width, height);

        // Subtracting 2 leaves room for the 1-pixel gutters that onLayout puts on each side. With
        // a width of 1000 each tile gets 198.
        int viewWidth = (width / 5) - 2;
        int viewHeight = height;
        int measuredWidth = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
        int measuredHeight = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);

        if (_inView != null) {
            _inView.measure(measuredWidth, measuredHeight);
        }

        if (_nearLeft != null) {
            _nearLeft.measure(measuredWidth, measuredHeight);
        }
        if (_nearRight != null) {
            _nearRight.measure(measuredWidth, measuredHeight);
        }

        if (_farLeft != null) {
            _farLeft.measure(measuredWidth, measuredHeight);
        }
        if (_farRight != null) {
            _farRight.measure(measuredWidth, measuredHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (_inView != null) {
            // Slot i spans from i*W/5+1 to (i+1)*W/5-1, matching the measured tile width. With
            // W=1000 the in-view tile (i=2) spans 401 to 599, which is 198 pixels.
            _inView.layout((getMeasuredWidth() * 2 / 5) + 1, 0, (getMeasuredWidth() * 3 / 5) - 1, getMeasuredHeight());
        }
        if (_nearRight != null) {
            _nearRight.layout((getMeasuredWidth() * 3 / 5) + 1, 0, (getMeasuredWidth() * 4 / 5) - 1, getMeasuredHeight());
        }
        if (_nearLeft != null) {
            _nearLeft.layout((getMeasuredWidth() * 1 / 5) + 1, 0, (getMeasuredWidth() * 2 / 5) - 1, getMeasuredHeight());
        }
        if (_farLeft != null) {
            _farLeft.layout(1, 0, (getMeasuredWidth() * 1 / 5) - 1, getMeasuredHeight());
        }
        if (_farRight != null) {
            _farRight.layout((getMeasuredWidth() * 4 / 5) + 1, 0, getMeasuredWidth() - 1, getMeasuredHeight());
        }
    }

    public void setMaxSize(Dimension maxDimension) {
        // The same Dimension goes to all five tiles, and each uses it as the bitmap size when it
        // renders a content preview.
        _inView.setMaxSize(maxDimension);
        _nearRight.setMaxSize(maxDimension);
        _nearLeft.setMaxSize(maxDimension);
        _farRight.setMaxSize(maxDimension);
        _farLeft.setMaxSize(maxDimension);
    }

    protected PeekabooController() {
        super(null);
    }
}
