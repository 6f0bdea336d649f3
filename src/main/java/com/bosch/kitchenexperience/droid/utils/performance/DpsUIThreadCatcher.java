package com.bosch.kitchenexperience.droid.utils.performance;

import android.os.Looper;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

/**
 * Utilities to help investigate performance of the application. If you want to roughly find out which part of code calls long-running method on UI 
 * thread, calling DpsUIThreadCatcher.catchMeIfYouCan() at start of that method may help.
 * 
 * @see DpsRunnable 
 * 
 */

public class DpsUIThreadCatcher {
        
    /**
     * Number of stack frames printed, counting the reported caller itself.
     */
    private static int STACK_DEPTH = 4;
    /**
     * Index 3 skips the frames for getStackTrace, catchMeIfYouCan and the method that called it,
     * landing on that method's caller on the usual Android stack layout.
     */
    private static int STACK_BEGIN_INDEX = 3;

    public static void catchMeIfYouCan() {
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            Looper mainLooper = Looper.getMainLooper();
            // Reports only when running on the main thread; calls from other threads are ignored.
            if (mainLooper == Looper.myLooper()) {
                int _stackIndex = STACK_BEGIN_INDEX;
                // With the defaults this covers indices 3 to 6, the caller plus three further
                // frames.
                final int _stackEndIndex = STACK_BEGIN_INDEX + STACK_DEPTH;
                StackTraceElement[] stes = Thread.currentThread().getStackTrace();
                StackTraceElement e = stes[_stackIndex++];
                String methodName = e.getMethodName();
                String className = e.getClassName();
                DpsLog.w(DpsLogCategory.PERFORMANCE,
                        "DpsUIThreadCatcher.catchMeIfYouCan: %s.%s is called on UI thread", className, methodName);
                // No bound check against stes.length; a stack shallower than seven frames would
                // throw ArrayIndexOutOfBoundsException.
                while(_stackIndex < _stackEndIndex) {
                    DpsLog.w(DpsLogCategory.PERFORMANCE, stes[_stackIndex++].toString());
                }
            }
        }
    }
}
