/*
 * Extends ImageView with one optional listener that receives the new width and height every time
 * layout changes the view's size.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that reports its size changes, so that an image sized for the view can be loaded
 * once the real size is known.
 */
public class SizeListeningImageView extends ImageView {

    /**
     * Notified whenever the view's size changes.
     */
    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }

    private OnSizeChangedListener _onSizeChangedListener = null;

    public SizeListeningImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        _onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The listener is read once into a local, so the null check and the call see the same
        // reference even if it is replaced or cleared meanwhile.
        OnSizeChangedListener listener = _onSizeChangedListener;
        if (listener != null) {
            listener.onSizeChanged(width, height);
        }
    }
}
