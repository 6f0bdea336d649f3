package com.bosch.kitchenexperience.droid.collectionview.gesture;

import android.view.GestureDetector;

/**
 * Implemented by components that expose a double-tap listener for another component to drive.
 */
public interface HasOnDoubleTapListener
{
    /**
     * Gets the registered OnDoubleTapListener
     * @return The registered OnDoubleTapListener
     */
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
