package com.bosch.kitchenexperience.droid.operation;

import com.bosch.kitchenexperience.droid.signal.Signal;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handler to be added to an Operation's Progress Signal. It will batch calls to the progress signal and call setProgress only as often as the
 * platform will dispatch a Runnable.
 */
public abstract class OperationProgressHandler implements Signal.Handler<Operation<OperationProgress>>
{
    // progress updates aren't processed until we know the platform will be able to accept a callback. this is set to true immediately
    // before the callback is created so that future calls to the signal dispatch don't try to create another runnable.
    // this "batches" all progress updates into one runnable - the runnable just queries the operation for its current progress on the callback.
    private final AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);

    /**
     * Updates the progress.
     *
     * @effects If loading progress hasn't been dispatched, create and dispatch a new one
     */
    @Override
    public void onDispatch(Operation<OperationProgress> operation)
    {
        // Only the first update since the last run posts the runnable; later updates are absorbed
        // until it runs.
        if (!this._needsProgressUpdate.getAndSet(true))
        {
            this.postRunnable(this._updateProgressRunnable);
        }
    }

    private final Runnable _updateProgressRunnable = new Runnable()
    {
        @Override
        public synchronized void run()
        {
            // Clearing the flag before reading lets an update during the read post a fresh
            // runnable.
            if (!OperationProgressHandler.this._needsProgressUpdate.getAndSet(false))
            {
                return;
            }

            float newPercentComplete = -1f;
            Operation<OperationProgress> operation = OperationProgressHandler.this.getOperation();
            if (operation == null)
            {
                return;
            }

            // A finished determinate operation reports exactly 1 even if its last count stopped
            // short.
            if (operation.getState() == OperationState.COMPLETED && OperationProgressHandler.this.isDeterminate())
            {
                // progress may not actually be at 100% (because the download's done).
                // Make sure this is technically correct
                newPercentComplete = 1f;
            }
            else if (operation.isActive())
            {
                // update progress based on current progress of the operation
                OperationProgress currentProgress = operation.getProgress();

                if (currentProgress == null)
                {
                    // If I try to get the current progress but it doesn't
                    // exist, don't crash
                    newPercentComplete = -1f;
                }
                else
                {
                    newPercentComplete = (float) currentProgress.getProgressPercent();
                }
            }

            // only set progress if it's a valid value - if it's negative,
            // that indicates that there is no progress update to send
            if (newPercentComplete >= 0.0f)
            {
                OperationProgressHandler.this.setProgress(newPercentComplete);
            }
        }
    };

    /**
     * Sets the flag to update the loading percentage. Useful for determinate views that need to display the progress even though
     * the Operation may be complete
     */
    public void setNeedsProgressUpdate()
    {
        // Posts even if an update is already pending; the extra runnable returns early on the
        // cleared flag.
        this._needsProgressUpdate.set(true);
        this.postRunnable(this._updateProgressRunnable);
    }

    /**
     * Returns whether the progress of the loader is determinate.
     *
     * @return determinacy of progress
     */
    protected boolean isDeterminate()
    {
        return true;
    }

    /**
     * Returns the Operation to query for the loading percentage
     */
    protected abstract Operation<OperationProgress> getOperation();

    /**
     * Sets the progress of the loader to a value between 0 and 1
     */
    protected abstract void setProgress(float progress);

    /**
     * Posts a runnable (on the appropriate thread) to be run.
     */
    protected abstract void postRunnable(Runnable runnable);
}
