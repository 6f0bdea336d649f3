/*
 * Runs a list of child operations as one. doWork walks getItems, submits each item that needs
 * work, tracks the returned child and follows its state changes. It then waits for every child in
 * turn and reports success or failure through the subclass hooks. Pause, resume and cancel are
 * forwarded to the children tracked so far, and a pause or cancel also holds back further
 * submissions at the next checkForInterruption. Child state changes go to registered listeners,
 * and child download progress is folded into the bucket's own progress.
 */
package com.bosch.kitchenexperience.droid.operation;

import com.bosch.kitchenexperience.droid.signal.Signal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;

/**
 * Generic class for an Operation that is composed of other Operations. Each item in the bucket
 * represents one operation; all of them are submitted in order and then run in parallel. The
 * bucket fails if one of them fails.
 */
public abstract class OperationBucket extends Operation<OperationProgress>
{
    /**
     * Describes an item in an OperationBucket.
     */
    public abstract class OperationBucketItem
    {
        /**
         * Returns true if the Operation needs to perform its operation.
         *
         * @return Whether the Operation needs to perform its operation.
         */
        public abstract boolean needsToPerformOperation();

        /**
         * Get or create the Operation for this item and start it.
         *
         * @param progressListener The listener the Operation reports its file downloads to.
         * @return The started Operation for this item, or null if there is none to wait for.
         */
        public abstract Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception;
    }

    /**
     * Children submitted so far. Added only inside synchronized(this), after a check for
     * cancellation, so a cancel either reaches a child through this list or doWork cancels it.
     */
    private final List<Operation<OperationProgress>> _operations = new ArrayList<Operation<OperationProgress>>();
    /**
     * Weak keys let a listener drop out once its owner key is collected, even if
     * removeOperationChildItemListener is never called.
     */
    private final WeakHashMap<Object, OperationChildItemListener> _listeners = new WeakHashMap<Object, OperationChildItemListener>();
    /**
     * Volatile because doWork sets it and the download listener reads it on the children's
     * threads.
     */
    private volatile FileListDownloadProgress _downloadProgress = null;

    /**
     * Handler to add to each child's StateChange Signal
     */
    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(Operation<OperationProgress> op)
        {
            // Read once, so every listener sees the same state even if the child moves on
            // meanwhile.
            OperationState state = op.getState();
            // WeakHashMap is not thread-safe and children dispatch from their own threads, so
            // every access takes this lock.
            synchronized (_listeners)
            {
                for (OperationChildItemListener listener : _listeners.values())
                {
                    listener.onOperationChildItemStateChange(op, state);
                }
            }
        }
    };

    /**
     * Passed to every item. With an initial download progress the file's bytes are added to it;
     * otherwise the reporting child's own progress is shown.
     */
    private final FileListDownloadOperation.DownloadTaskProgressListener _downloadTaskProgressListener = new FileListDownloadOperation.DownloadTaskProgressListener()
    {
        @Override
        public void onTaskProgressChanged(Operation<OperationProgress> operation, File downloadFile, long bytesDownloaded)
        {
            // Read into a local, so the null check and the use see the same object.
            FileListDownloadProgress downloadProgress = _downloadProgress;
            if (downloadProgress != null)
            {
                // Children report from their own download threads.
                synchronized (downloadProgress)
                {
                    downloadProgress.setBytesDownloaded(downloadFile, bytesDownloaded);
                }
                // Dispatched outside the lock on downloadProgress, so the bucket's progress
                // handlers do not run while holding it.
                updateProgress(downloadProgress);
            }
            else
            {
                updateProgress(operation.getProgress());
            }
        }
    };

    /**
     * Creates a new Operation with no owner.
     */
    public OperationBucket()
    {
        // Pausing and cancelling are forwarded to the running children.
        super(false);

        // Both flags are set so that cancel and pause pass the checks in Operation before reaching
        // the children.
        this._isPausable = true;
        this._isCancelable = true;
    }

    /**
     * Add a Listener for events that affect specific items in the Operation.
     *
     * @param key      The Object specifying ownership of the listener. This is needed for removing the listener.
     * @param listener The OperationChildItemListener to add.
     */
    public void addOperationChildItemListener(Object key, OperationChildItemListener listener)
    {
        synchronized (this._listeners)
        {
            this._listeners.put(key, listener);
        }
        // A newly added listener gets each child's state at once instead of waiting for its next
        // change.
        for (Operation<OperationProgress> operation : this.getOperations())
        {
            listener.onOperationChildItemStateChange(operation, operation.getState());
        }
    }

    /**
     * Remove the OperationChildItemListener owned by the given key. If the key doesn't exist, do nothing.
     *
     * @param key The Object specifying ownership of the listener.
     */
    public void removeOperationChildItemListener(Object key)
    {
        synchronized (this._listeners)
        {
            this._listeners.remove(key);
        }
    }

    /**
     * Method called to cancel the children and stop submitting new ones.
     */
    @Override
    public boolean cancel()
    {
        // Children are touched only when the bucket's own cancel succeeds; a finished bucket
        // leaves them alone.
        if (super.cancel())
        {
            for (Operation<OperationProgress> operation : this.getOperations())
            {
                operation.cancel();
            }
            return true;
        }

        return false;
    }

    /**
     * Method called to pause the children and stop submitting new ones.
     */
    @Override
    public boolean pause()
    {
        if (super.pause())
        {
            for (Operation<OperationProgress> operation : this.getOperations())
            {
                // Children that are not pausable or not ACTIVE refuse, and the bucket still counts
                // as paused.
                operation.pause();
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean resume()
    {
        // When the bucket was never started, super.resume starts it and the child list is still
        // empty, so the loop does nothing.
        if (super.resume())
        {
            for (Operation<OperationProgress> operation : this.getOperations())
            {
                operation.resume();
            }
            return true;
        }

        return false;
    }

    /**
     * Abstract method to return all of the OperationBucketItem's that will be executed in this OperationBucket.
     */
    protected abstract OperationBucketItem[] getItems();

    /**
     * Returns the progress the children's file downloads are added to, or null to show the
     * progress of the child that reported last.
     */
    protected abstract FileListDownloadProgress getInitialDownloadProgress();

    /**
     * Called from doWork when every child ended without failing.
     */
    protected abstract void onOperationSuccess();

    /**
     * Called from doWork when a child failed.
     */
    protected abstract void onOperationFailure();

    /**
     * Synchronized on the same monitor that doWork adds children under, and copied so callers can
     * iterate while children are added.
     */
    private synchronized List<Operation<OperationProgress>> getOperations()
    {
        return new ArrayList<Operation<OperationProgress>>(this._operations);
    }

    /**
     * @see com.bosch.kitchenexperience.droid.operation.Operation#doWork()
     */
    @Override
    @SuppressWarnings("unchecked")
    public void doWork() throws Throwable
    {
        // Set before any child is submitted, so downloads report into it from the start.
        this._downloadProgress = this.getInitialDownloadProgress();
        if (this._downloadProgress != null)
        {
            this.updateProgress(this._downloadProgress);
        }

        for (OperationBucketItem item : this.getItems())
        {
            if (item == null || !item.needsToPerformOperation())
            {
                continue;
            }

            // Holds here while the bucket is paused and throws CancellationException once it is
            // cancelled, so nothing more is submitted.
            this.checkForInterruption();

            Operation<OperationProgress> operation = item.submitOperation(this._downloadTaskProgressListener);
            if (operation == null)
            {
                continue;
            }

            synchronized (this)
            {
                try
                {
                    // A pause reached here waits with the monitor released, so cancel and resume
                    // can still get in.
                    this.checkForInterruption();
                }
                catch (CancellationException e)
                {
                    // The child was submitted but never tracked, so it is cancelled here.
                    operation.cancel();
                    throw e;
                }
                this._operations.add(operation);
            }

            operation.getStateChangeSignal().add(this._stateChangeHandler);
            // Called once directly, because the child may have changed state before the handler
            // was added.
            this._stateChangeHandler.onDispatch(operation);
        }

        // The children run in parallel; the first one in item order that failed decides the
        // bucket's failure.
        Operation<OperationProgress> failedOperation = null;
        for (Operation<OperationProgress> operation : this.getOperations())
        {
            // Waits in submission order even though children finish in any order; a child that is
            // already done returns at once.
            operation.waitForCompletion();
            // Removed only after completion, so listeners have already received the child's final
            // state.
            operation.getStateChangeSignal().remove(this._stateChangeHandler);

            // Cancelled children do not count as failures; if A was cancelled and then B and C
            // failed, B is picked.
            if (failedOperation == null && operation.getState() == OperationState.FAILED)
            {
                failedOperation = operation;
            }
        }

        // If B failed with an IOException, onOperationFailure runs and the exception is rethrown,
        // so the bucket ends FAILED holding it; with no throwable, setState(FAILED) marks the
        // bucket and doWork returns normally.
        if (failedOperation != null)
        {
            this.onOperationFailure();
            if (failedOperation.getThrowable() != null)
            {
                throw failedOperation.getThrowable();
            }
            this.setState(OperationState.FAILED);
        }
        else if (!this.isDone())
        {
            // Skipped when the bucket is already finished, as after its own cancel; children that
            // were cancelled on their own still count as success here.
            this.onOperationSuccess();
        }
    }
}
