/*
 * Wraps the platform GestureDetector so each touch event goes first to a scale detector. While a
 * two-pointer scale is in progress, the event is claimed as scaling and bypasses normal gesture
 * detection; otherwise the base class handles it. It also tracks whether a pointer is down and
 * keeps the scaling flag set briefly after the pointer lifts. Alongside this it holds a weakly
 * referenced set of views in motion. reset clears that set and the listener's state.
 */
package com.bosch.kitchenexperience.droid.collectionview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A wrapper for the android GestureDetector that passes events to another
 * OnGestureListener listener.  Our version lets you check if someone else
 * is scaling an item.
 *
 */
@Singleton
public class DpsGestureDetector extends GestureDetector 
{
	private DpsGestureListener _gestureListener;
	private DpsScaleGestureDetector _scaleGestureDetector;
    private boolean _dpsHandlingPointer = false;
    private boolean _isScaling = false;
    /**
     * Weak keys let views be collected even if they are never removed from the set.
     */
    private final Set<View> _viewsInMotion = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    /**
     * A single shared instance is used so a pending reset posted after one pointer-up is the same
     * object that a later removeCallbacks call names.
     */
    private Runnable _resetIsScaling = new Runnable() {
        @Override
        public void run() 
        {
            _isScaling = false;
        }
    };

    @Inject
    public DpsGestureDetector(Context context, DpsGestureListener listener) 
    {
        super(context, listener);

        if (listener == null) 
        {
            throw new IllegalArgumentException("Listener must not be null.");
        }
        
        // Long press is off, so the base detector never calls onLongPress.
        setIsLongpressEnabled(false);   // we don't use long press
        _gestureListener = listener;
        // The scale detector shares the same listener, so scale callbacks and ordinary gesture
        // callbacks arrive at one object.
        _scaleGestureDetector = new DpsScaleGestureDetector(context, _gestureListener);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        boolean eventHandled = false;

        _scaleGestureDetector.onTouchEvent(event);
        // Scaling counts only with exactly two pointers; with three or more fingers the event goes
        // to normal gesture detection.
        if (_scaleGestureDetector.isInProgress() && event.getPointerCount() == 2) 
        {
            _isScaling = true;
            eventHandled = true;
        }
        else {
            eventHandled = eventHandled || super.onTouchEvent(event);
        }
        
        final int action = event.getActionMasked();
        // the scaling flag is reset on the main thread shortly after the pointer goes up
        Handler handler = new Handler(Looper.getMainLooper());
        if (action == MotionEvent.ACTION_DOWN) 
        {
            // A new down event starts a fresh gesture, so any scaling state left from the previous
            // one is cleared.
            _dpsHandlingPointer = true;
            _isScaling = false;
            handler.removeCallbacks(_resetIsScaling);
        } 
        else if (action == MotionEvent.ACTION_UP) 
        {
            // The listener is told about every pointer-up, even after a scale, and its result is
            // merged into the return value.
            eventHandled |= _gestureListener.onUp(event);
            _dpsHandlingPointer = false;
            // The flag stays true for 100 ms after the pointer lifts, so callers checking
            // isScaling right after a pinch still see it as scaling.
            handler.postDelayed(_resetIsScaling, 100);
        } 
        else if (action == MotionEvent.ACTION_CANCEL) 
        {
            // Cancel clears pointer tracking but schedules no reset, so _isScaling keeps whatever
            // value it had.
            _dpsHandlingPointer = false;
        }
        
        return eventHandled;
    }

    public boolean isDpsHandlingPointer() 
    {
        return _dpsHandlingPointer;
    }
    
    /**
     * Lets other code change the pointer flag outside the event flow; the next down, up or cancel
     * event overwrites it.
     */
    public void setDpsHandlingPointer(boolean dpsHandlingPointer) 
    {
        _dpsHandlingPointer = dpsHandlingPointer;
    }
    
    public boolean isScaling() 
    {
        return _isScaling;
    }
    
    public void addViewInMotion(View view) 
    {
        synchronized(_viewsInMotion) 
        {
            _viewsInMotion.add(view);
        }
    }
    
    public void removeViewInMotion(View view) 
    {
        synchronized(_viewsInMotion) 
        {
            _viewsInMotion.remove(view);
        }
    }
    
    public void reset() 
    {
        // Clears all tracked views and resets the listener, but leaves the pointer and scaling
        // flags unchanged.
        _viewsInMotion.clear();
        _gestureListener.reset();
    }    
}
