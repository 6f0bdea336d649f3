package com.bosch.kitchenexperience.droid.operation;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.Signal;

import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;

/**
 * Generic class for an Operation that is composed of other Operations. Each item in the list
 * represents one operation and everything is executed sequentially.
 */
public abstract class OperationList extends Operation<OperationProgress>
{
    /**
     * Describes an item in an OperationList.
     */
    public abstract class OperationListItem
    {
        /**
         * Returns true if the Operation needs to perform its operation.
         *
         * @return Whether the Operation needs to perform its operation.
         */
        public abstract boolean needsToPerformOperation();

        /**
         * Get or create the Operation for this item.
         *
         * @return The Operation for this item.
         */
        public abstract Operation<OperationProgress> submitOperation() throws Exception;

        /**
         * Method called when an Operation returned from {@link #submitOperation()} fails
         *
         * @param op The Operation that failed
         */
        public void onFailure(Operation op) throws Exception
        {
            // Meant to be overridden
        }

        /**
         * Returns true if the given failure should be considered terminal. If false is returned,
         * the OperationList will continue onto the next item in the list. This should not be
         * returned in any circumstance where the failure prevented the work from being done on this
         * item.
         *
         * @return Whether the given failure should be considered terminal.
         */
        public boolean isFailureTerminal()
        {
            return true;
        }
    }

    /**
     * Written only inside synchronized(this) so cancel, pause and resume always reach whichever
     * child is running; doWork reads it afterwards without the lock, since only its own thread
     * assigns it.
     */
    private Operation<OperationProgress> _currentOperation = null;
    /**
     * Weak keys let a listener drop out once its owner key is collected, even if
     * removeOperationChildItemListener is never called.
     */
    private final WeakHashMap<Object, OperationChildItemListener> _listeners = new WeakHashMap<Object, OperationChildItemListener>();

    /**
     * Handler to add to the Operation's StateChange Signal
     */
    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(Operation<OperationProgress> op)
        {
            // State is read once, so every listener in this dispatch sees the same value even if
            // the child moves on meanwhile.
            OperationState state = op.getState();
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
     * Handler to add to the Operation's Progress Signal
     */
    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(Operation<OperationProgress> data)
        {
            // A null operation passes null progress, which is how doWork clears progress between
            // children.
            updateProgress(data == null ? null : data.getProgress());
        }
    };

    /**
     * Creates a new Operation with no owner.
     */
    public OperationList()
    {
        // Built with false, so the list has no owner; pausing and cancelling are enabled because
        // both are forwarded to the running child.
        super(false);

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
        // The current child is read under the object lock after the listener lock is released, so
        // the two locks are never held together here.
        Operation<OperationProgress> operation;
        synchronized (this)
        {
            operation = this._currentOperation;
        }
        if (operation != null)
        {
            // A newly added listener gets the running child's state at once instead of waiting for
            // its next change.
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
     * Method called to cancel the current Operation and stop executing future ones.
     */
    @Override
    public boolean cancel()
    {
        // Only a cancel the parent accepts is passed on, so a finished or already cancelled list
        // leaves its last child alone.
        if (super.cancel())
        {
            synchronized (this)
            {
                if (this._currentOperation != null)
                {
                    this._currentOperation.cancel();
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Method called to pause the current Operation and stop executing future ones.
     */
    @Override
    public boolean pause()
    {
        // Pausing forwards to the running child; later children are held back because doWork calls
        // checkForInterruption before each one.
        if (super.pause())
        {
            synchronized (this)
            {
                if (this._currentOperation != null)
                {
                    this._currentOperation.pause();
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean resume()
    {
        // Resuming mirrors pause and wakes only the child that was running when the list paused.
        if (super.resume())
        {
            synchronized (this)
            {
                if (this._currentOperation != null)
                {
                    this._currentOperation.resume();
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Abstract method to return all of the OperationListItem's that will be executed in this OperationList.
     */
    protected abstract OperationListItem[] getItems();

    /**
     * @see com.bosch.kitchenexperience.droid.operation.Operation#doWork()
     */
    @Override
    public void doWork() throws Throwable
    {
        // Items run strictly in array order; null entries and items that report no work are
        // skipped without touching state or progress.
        OperationListItem[] operationItems = this.getItems();

        for (OperationListItem item : operationItems)
        {
            if (item == null || !item.needsToPerformOperation())
            {
                continue;
            }

            // Checked before submitting so a cancel or pause raised between items stops the list
            // before a new child is created.
            this.checkForInterruption();

            Operation<OperationProgress> operation = item.submitOperation();

            // The second check and the assignment share cancel's lock, so a cancel arriving right
            // after submit either sees the new child or is caught here, never lost in between.
            synchronized (this)
            {
                try
                {
                    this.checkForInterruption();
                }
                catch (CancellationException e)
                {
                    // The child was submitted but never tracked, so it is cancelled here;
                    // otherwise nothing would ever cancel it.
                    operation.cancel();
                    throw e;  // rethrow this exception so the overall list is also canceled
                }
                this._currentOperation = operation;
            }

            if (this._currentOperation != null)
            {
                this._currentOperation.getStateChangeSignal().add(this._stateChangeHandler);
                // Dispatched by hand once so listeners and progress show the child's state even if
                // it changed before the handler was added.
                this._stateChangeHandler.onDispatch(this._currentOperation);

                this._currentOperation.getProgressSignal().add(this._progressChangeHandler);
                this._progressChangeHandler.onDispatch(this._currentOperation);

                // Blocks this thread until the child ends; pause, resume and cancel reach the
                // child through the overridden methods meanwhile.
                this._currentOperation.waitForCompletion();

                // Handlers are detached before the next child starts so a finished child cannot
                // keep pushing state or progress into this list.
                this._currentOperation.getStateChangeSignal().remove(this._stateChangeHandler);
                this._currentOperation.getProgressSignal().remove(this._progressChangeHandler);

                this._progressChangeHandler.onDispatch(null);

                // Only FAILED is handled; a cancelled or completed child lets the loop move on to
                // the next item.
                if (this._currentOperation.getState() == OperationState.FAILED)
                {
                    item.onFailure(this._currentOperation);

                    // A non-terminal failure skips the rest of this branch and continues with the
                    // next item, as isFailureTerminal describes.
                    if (item.isFailureTerminal())
                    {
                        if (this._currentOperation.getThrowable() != null)
                        {
                            // this will ensure that the Operation is failed elsewhere. there is no need to set it failed here
                            throw this._currentOperation.getThrowable();
                        }

                        DpsLog.e(DpsLogCategory.OPERATIONS, "Operation failed %s", this._currentOperation);
                        // Without a throwable there is nothing to rethrow, so the list marks
                        // itself failed and stops the remaining items.
                        setState(OperationState.FAILED);
                        return;
                    }
                }
            }
        }
    }
}
