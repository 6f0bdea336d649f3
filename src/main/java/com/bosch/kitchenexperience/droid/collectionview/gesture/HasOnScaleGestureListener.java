package com.bosch.kitchenexperience.droid.collectionview.gesture;

import android.view.ScaleGestureDetector;

/**
 * Implemented by components that expose a scale gesture listener so pinch events can be forwarded.
 */
public interface HasOnScaleGestureListener
{

    /**
     * Get the registered OnScaleGestureListener
     * @return The registered OnScaleGestureListener
     */
    public ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener();
}
