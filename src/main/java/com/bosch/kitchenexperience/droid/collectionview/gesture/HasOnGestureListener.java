package com.bosch.kitchenexperience.droid.collectionview.gesture;

/**
 * Implemented by components that expose this package's chained gesture listener.
 */
public interface HasOnGestureListener
{
    /**
     * Gets the registered OnGestureListener
     * @return The registered OnGestureListener
     */
    public OnGestureListener getOnGestureListener();
}
