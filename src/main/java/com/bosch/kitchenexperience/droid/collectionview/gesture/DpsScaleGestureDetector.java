/*
 * A plain subclass of the platform ScaleGestureDetector that adds no behaviour and only fixes the
 * listener type to DpsGestureListener, so pinches reach its scale routing.
 */
package com.bosch.kitchenexperience.droid.collectionview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * The scale (pinch) detector of the {@link DpsGestureDetector}; it reports to the
 * {@link DpsGestureListener}, which hands the scale to the view under the touch that takes it.
 */
public class DpsScaleGestureDetector extends ScaleGestureDetector {

    public DpsScaleGestureDetector(Context context, DpsGestureListener listener) {
        super(context, listener);
    }
}
