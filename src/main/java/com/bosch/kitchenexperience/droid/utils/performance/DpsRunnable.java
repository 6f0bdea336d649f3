package com.bosch.kitchenexperience.droid.utils.performance;

/**
 * Sometimes we need to run part of code on UI thread to make sure all views are created/attached, or running some UI changes. 
 * If the code is running long, it is still better to run it in some background thread, but you can in general feel safer 
 * (with respect to view creation/attach states) to run in UI thread.
 * In this case, we need to find and wrap code into Runnable, and post it to loop of the UI thread. Use this class if
 * you fear that you runnable may be too long for UI thread.
 * 
 * @see DpsTimeTracker
 * 
 */
public class DpsRunnable implements Runnable {

    /**
     * Duration in milliseconds at or above which a run is logged; 17 is the first value past the
     * 16 ms frame budget noted in DpsTimeTracker.
     */
    private final int EXECUTION_THRESHOLD = 17;

    private final Runnable _runnable;
    private final DpsTimeTracker _timeTracker;

    public DpsRunnable(Runnable r) {
        _runnable = r;
        // The tracker is built with uiThreadOnly true, so runs posted to a background thread are
        // timed but never logged.
        _timeTracker = new DpsTimeTracker("DpsRunnable: " + _runnable.getClass().getName(), true,
                EXECUTION_THRESHOLD);
    }

    @Override
    public void run() {
        _timeTracker.start();
        // If the wrapped runnable throws, end() is skipped and nothing is logged for that run.
        _runnable.run();
        _timeTracker.end();
    }

}
