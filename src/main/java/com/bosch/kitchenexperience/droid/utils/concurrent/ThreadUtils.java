/*
 * Moves work onto the Android main thread and builds named thread factories. When the PERFORMANCE
 * log category is enabled, each posted runnable is wrapped in a DpsRunnable and the pair is kept
 * in a shared weak map, so later removal can find the wrapper the handler really holds. With the
 * category off, runnables are posted and removed as given.
 */
package com.bosch.kitchenexperience.droid.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.performance.DpsRunnable;

import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This is a utility class providing basic thread management.
 * 
 */
@Singleton
public class ThreadUtils
{
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    private static final Handler _uiHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Weak keys let a caller's runnable be collected without explicit removal; every access
     * synchronizes on the map itself.
     */
    private static final WeakHashMap<Runnable, DpsRunnable> _runnableMap = new WeakHashMap<>();

    public static ThreadFactory getNamedThreadFactory(final String threadName)
    {
        return new ThreadFactory()
        {
            // Each factory keeps its own counter, so each pool numbers its threads from 0, e.g.
            // NetworkExecutor-Thread-0.
            private int count = 0;
            
            @Override
            public Thread newThread(Runnable runnable)
            {
                Thread result = Executors.defaultThreadFactory().newThread(runnable);
                result.setName(threadName + "-Thread-" + count++);
                return result;
            }
        };
    }

    @Inject
    public ThreadUtils()
    {
    }

    public void postOnUiThread(Runnable runnable, long delayMillis, boolean removeFirst)
    {
        Runnable actualRunnable = runnable;
        if (removeFirst)
        {
            if (DpsLogCategory.PERFORMANCE.isEnabled())
            {
                synchronized (_runnableMap)
                {
                    // The handler holds the wrapper, not the caller's runnable, so removal must
                    // target the mapped DpsRunnable.
                    actualRunnable = _runnableMap.get(runnable);
                    if (actualRunnable != null)
                    {
                        _runnableMap.remove(runnable);
                    }
                }
            }
            _uiHandler.removeCallbacks(actualRunnable);
        }

        if (DpsLogCategory.PERFORMANCE.isEnabled())
        {
            synchronized (_runnableMap)
            {
                // A fresh wrapper replaces any earlier map entry for the same runnable, so only
                // the newest post can be removed through the map.
                actualRunnable = new DpsRunnable(runnable);
                _runnableMap.put(runnable, (DpsRunnable) actualRunnable);
            }
        }

        if (delayMillis <= 0)
        {
            _uiHandler.post(actualRunnable);
        }
        else
        {
            _uiHandler.postDelayed(actualRunnable, delayMillis);
        }
    }
    
    public void post(View view, Runnable runnable)
    {
        view.post(runnable);
    }

    public boolean isMainThread()
    {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    public void runOnUiThread(Runnable runnable)
    {
        Runnable actualRunnable = runnable;
        if (DpsLogCategory.PERFORMANCE.isEnabled())
        {
            synchronized (_runnableMap)
            {
                actualRunnable = new DpsRunnable(runnable);
                _runnableMap.put(runnable, (DpsRunnable) actualRunnable);
            }
        }
        
        // On the main thread the runnable runs synchronously before this method returns; from any
        // other thread it is queued.
        if (Looper.getMainLooper() == Looper.myLooper())
        {
            actualRunnable.run();
        }
        else
        {
            _uiHandler.post(actualRunnable);
        }
    }

    /**
     * Removes a runnable which was previously scheduled to run on the UI thread
     * @param runnable the runnable to remove
     */
    public void removeUiThreadRunnable(Runnable runnable)
    {
        Runnable mapRunnable = runnable;
        if (DpsLogCategory.PERFORMANCE.isEnabled())
        {
            synchronized (_runnableMap)
            {
                mapRunnable = _runnableMap.get(runnable);
                if (mapRunnable != null)
                {
                    _runnableMap.remove(runnable);
                }
            }
        }

        // Null only when the performance map held no wrapper; in that case nothing is removed.
        if (mapRunnable != null)
        {
            _uiHandler.removeCallbacks(mapRunnable);
        }
    }
}
