package com.bosch.kitchenexperience.droid.utils.performance;

import android.os.Looper;
import android.os.SystemClock;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

/**
 * Utilities to help investigate performance of the application. You can wrap your code with a DpsTimeTracker to see how long it takes to run.
 * 
 *
 */
public class DpsTimeTracker {
    
    /**
     * Stays 0 when the performance category is disabled at start(); end() then checks the same
     * flag, so a stale start is only seen if logging is switched on between the two calls.
     */
    private long _startTime = 0;
    private final boolean _uiThreadOnly;
    private final String _description;
    private final int _durThreshold;
    
    public DpsTimeTracker(String description, boolean uiThreadOnly, int durThreshold) {
        _description = description;
        _uiThreadOnly = uiThreadOnly;
        _durThreshold = durThreshold;
    }
    
    /**
     * Records the start time only when performance logging is enabled, keeping the tracker close
     * to free otherwise.
     */
    public void start() {
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            _startTime = SystemClock.uptimeMillis();
        }
    }

    public void end() {
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            boolean logIt = true;
            
            // With uiThreadOnly set, calls ending off the main looper are silently dropped.
            if (_uiThreadOnly) {
                Looper mainLooper = Looper.getMainLooper();
                if (mainLooper != Looper.myLooper()) {
                    // skip logging
                    logIt = false;
                }
            }
            
            if (logIt) {
                // uptimeMillis does not advance during deep sleep, so time spent asleep is not
                // counted.
                long dur = SystemClock.uptimeMillis() - _startTime;
                
                // usually, UI interaction delay should be less than 16 ms
                if (dur >= _durThreshold) {
                    DpsLog.v(DpsLogCategory.PERFORMANCE,
                            "DpsTimeTracker: %s = %d ms", _description, dur);
                }
            }
        }
    }
    
}
