/*
 * Supplies elapsed time since boot in nanoseconds, counting deep sleep, from one injectable
 * singleton.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.os.SystemClock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeUtils {
    @Inject
    public TimeUtils() {}

    public long getElapsedRealtimeNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }
}
