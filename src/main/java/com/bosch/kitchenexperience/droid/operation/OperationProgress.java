package com.bosch.kitchenexperience.droid.operation;

/**
 * Encapsulates progress of a cancelable operation.
 */
public interface OperationProgress
{
    /**
     * Progress is reported both as raw counts and as a fraction.
     */
    long getMaxProgress();

    long getCurrentProgress();

    double getProgressPercent();
}
