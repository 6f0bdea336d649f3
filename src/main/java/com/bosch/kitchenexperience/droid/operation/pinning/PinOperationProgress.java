/*
 * Progress holder for pinning, with a maximum fixed at construction and a current value that
 * callers update.
 */
package com.bosch.kitchenexperience.droid.operation.pinning;

import com.bosch.kitchenexperience.droid.operation.OperationProgress;

/**
 * Holds information on the progress of an operation to pin a collection
 */
public class PinOperationProgress implements OperationProgress {

    private final long _maxProgress;
    /**
     * volatile so a value set on one thread is visible to readers on another without locking.
     */
    private volatile long _currentProgress;

    public PinOperationProgress(long maxProgress) {
        _maxProgress = maxProgress;
    }

    @Override
    public long getMaxProgress() {
        return _maxProgress;
    }

    @Override
    public long getCurrentProgress() {
        return _currentProgress;
    }

    public void setCurrentProgress(long currentProgress) {
        this._currentProgress = currentProgress;
    }

    @Override
    public double getProgressPercent() {
        // Returns a fraction, not a percent: 25 of 100 gives 0.25; a zero maximum gives NaN or
        // Infinity from double division.
        return (double) _currentProgress / (double) _maxProgress;
    }
}
