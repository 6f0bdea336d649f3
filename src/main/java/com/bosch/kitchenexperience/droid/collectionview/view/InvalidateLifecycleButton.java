package com.bosch.kitchenexperience.droid.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.content.MemoryManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A button interface to explicitly clear lifecycle items.
 */
public class InvalidateLifecycleButton extends ImageView implements HasOnGestureListener {

    /**
     * Filled by the injection call in the constructor, and null before it.
     */
    @Inject MemoryManager _memoryManager;

    private boolean _customGesturesEnabled = true;
    private final List<OnClickListener> _clickListeners = new ArrayList<OnClickListener>();
    /**
     * Returning true from onDown claims the gesture so onSingleTapUp arrives. A tap becomes
     * performClick, which runs the internal click listener.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return performClick();
        }
    };

    /**
     * Constructor which matches the Context and AttributeSet parameters for view
     * instantiation by the Android code.
     *
     * @param context The current Context.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public InvalidateLifecycleButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inject the dependencies:
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // This takes the view's single OnClickListener slot. Calling setOnClickListener later
        // replaces it and skips the invalidation, so extra listeners go through
        // addOnClickListener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // when clicked tell the lifecycle to get the heck outta here
                _memoryManager.onLifecycleWindowsInvalidated();

                // inform the real listeners
                for (OnClickListener listener : _clickListeners) {
                    // Listeners run in the order they were added, after the invalidation. A
                    // listener added twice runs twice.
                    listener.onClick(v);
                }
            }
        });
    }

    /**
     * Adds a listener which is informed after the lifecycle windows have been invalidated.
     *
     * @param listener The listener to add.
     */
    public void addOnClickListener(OnClickListener listener) {
        _clickListeners.add(listener);
    }

    /**
     * Helper method to specify custom gesture handling.
     *
     * @param enabled True when custom gesture handling is enabled; false otherwise.
     */
    public void setCustomGesturesEnabled(boolean enabled) {
        _customGesturesEnabled = enabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While custom gestures are enabled (the default), platform touch events are ignored and
        // clicks come only through the gesture listener.
        if (_customGesturesEnabled == true) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}
