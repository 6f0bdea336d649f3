/*
 * Base for renderers whose subclass-defined render() produces a RefCountedBitmap on a shared
 * prioritized scheduler. renderAsync wraps render() in a ListenableFutureTask, schedules it at the
 * current load priority and keeps it, so repeated calls share one in-flight task until a
 * completion callback clears it. setLoadPriority must be called before renderAsync, and changing
 * it sends an in-flight task back to the scheduler with the new priority. Methods touching this
 * state synchronize on the instance; the remaining setters are empty hooks for subclasses.
 */
package com.bosch.kitchenexperience.droid.content;

import android.graphics.Rect;

import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.HorizontalJustification;
import com.bosch.kitchenexperience.droid.articlemodel.ScalingBehavior;
import com.bosch.kitchenexperience.droid.articlemodel.VerticalJustification;
import com.bosch.kitchenexperience.droid.image.RefCountedBitmap;
import com.bosch.kitchenexperience.droid.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public abstract class AbstractRenderer {

    //region Fields


    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _taskScheduler;

    /**
     * Stays null until setLoadPriority is called, and renderAsync throws IllegalStateException
     * while it is null.
     */
    private LoadPriority _loadPriority = null;
    /**
     * Non-null from scheduling until the task succeeds, fails or is cancelled.
     */
    private ListenableFutureTask<RefCountedBitmap> _renderTask = null;


	//endregion

	
    //region Constructor


    public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> taskScheduler) {
        _taskScheduler = taskScheduler;
    }


    //endregion

	
    //region Public Interfaces


    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback) {
        if (_loadPriority == null) {
            throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
        }

        ListenableFutureTask<RefCountedBitmap> task;

        // If we've already got a task in progress then just return its listenable future
        if (_renderTask != null) {
            // When a task is already running, the callback argument is not attached to it; the
            // caller only gets the shared future back.
            task = _renderTask;
        } else {
            // Create a task to execute the render on a background thread
            task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
                @Override
                public RefCountedBitmap call() throws Exception {
                    return render();
                }
            });

            // Add a callback to clear the _renderTask variable once the task has finished
            Futures.addCallback(task, new FutureCallback<RefCountedBitmap>() {
                @Override
                public void onFailure(Throwable throwable) {
                    clearRenderTask();
                }

                @Override
                public void onSuccess(RefCountedBitmap bitmap) {
                    clearRenderTask();
                }
            });

            // Add the callback being passed in
            if (callback != null) {
                Futures.addCallback(task, callback);
            }

            // Schedule the task!
            _taskScheduler.schedule(task, _loadPriority);

            _renderTask = task;
        }

        return task;
    }


    public synchronized void setLoadPriority(LoadPriority loadPriority) {
        // Compares by reference, so setting the same priority again does nothing.
        if (loadPriority != _loadPriority) {
            if (_renderTask != null) {
                _taskScheduler.schedule(_renderTask, loadPriority);
            }
            _loadPriority = loadPriority;
        }
    }


    public synchronized void cancel() {
        if (_renderTask != null) {
            // Passing true lets a running render be interrupted.
            _renderTask.cancel(true);
        }
        // Cleared here as well, so renderAsync after cancel schedules a new task even before the
        // clearing callback runs.
        _renderTask = null;
    }


    /**
     * Runs on a scheduler thread. Any exception or error it throws, including OutOfMemoryError,
     * fails the returned future.
     */
    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;


    /**
     * Subclasses that support the scaling and viewport hooks below override this to return true.
     */
    public boolean isViewportScalable() {
        return false;
    }


    public void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
        // Default no-op
    }


    public void setViewport(Rect viewport) {
        // Default no-op
    }


    /**
     * Returns null unless a subclass tracks a viewport.
     */
    public Rect getViewport() {
        // Default no-op
        return null;
    }


    public void setContentDeclaredSize(Dimension size) {
        // Default no-op
    }


    public void setScalingBehavior(ScalingBehavior scalingBehavior) {
        // Default no-op
    }


    public void unload() {
        // Default no-op
    }


    public void setWindowSize(Dimension windowSize) {
        // Default no-op
    }


    public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
        // Default no-op
    }


    public void setVerticalJustification(VerticalJustification verticalJustification) {
        // Default no-op
    }


    //endregion

	
    //region Private Interfaces


    private synchronized void clearRenderTask() {
        _renderTask = null;
    }


    //endregion

	
}
