/*
 * A frame layout whose only added behaviour is to pass every size change on to one listener, which
 * can be set, replaced or cleared with null at any time.
 */
package com.bosch.kitchenexperience.droid.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root view of a CollectionFragment's layout. It holds the splash screen and, once the collection
 * is loaded, the paging scroll view, and reports its size to the controller.
 */
public class CollectionView extends FrameLayout {

    /**
     * Notified whenever the view's size changes.
     */
    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }

    private OnSizeChangedListener _onSizeChangedListener = null;

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        _onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The frame's own handling runs first, and the listener receives only the new size, not
        // the old one.
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Reading the field once into a local keeps the null check and the call on the same
        // listener.
        OnSizeChangedListener listener = _onSizeChangedListener;
        if (listener != null) {
            listener.onSizeChanged(width, height);
        }
    }
}
