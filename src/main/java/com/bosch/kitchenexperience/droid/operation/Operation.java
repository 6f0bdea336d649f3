/*
 * Runs one unit of work through a guarded lifecycle. postConstruct creates the signals and
 * registers with the OperationManager, and setOwner registers with an owner. start or run moves to
 * ACTIVE through markStarted, executeLifecycle calls doWork, and triggerCompletion turns the
 * outcome into a final state and notifies everyone. Control calls such as cancel, pause and resume
 * come from other threads and change the state under the object's monitor, while the worker reacts
 * at checkForInterruption. Signals are dispatched outside the monitor, and waitForCompletion lets
 * other threads block until the whole completion sequence has run.
 */
package com.bosch.kitchenexperience.droid.operation;

import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.operation.exceptions.OperationException;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import javax.inject.Inject;

/**
 * A unit of work with a state machine: INITIALIZED, then ACTIVE (which may pause), then one of
 * COMPLETED, FAILED or CANCELLED. It runs once, either asynchronously through start or on the
 * calling thread through run. Every state change, progress update, the end of the work and the
 * removal from its owner are dispatched through signals, on the thread that caused them.
 *
 * @param <P> the type of progress the operation reports
 */
public abstract class Operation<P> implements Runnable
{
    /**
     * Thrown when an operation that has already been started is started again.
     */
    public static class DoubleStartException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public DoubleStartException(String message)
        {
            super(message);
        }
    }

    /**
     * Told about the operation twice: registerOperation in postConstruct and operationComplete
     * near the end of triggerCompletion.
     */
    @Inject
    protected OperationManager _operationManager;
    @Inject
    SignalFactory _signalFactory;
    /**
     * Executor used by {@link #start()}. Subclasses declare their own _executor fields.
     */
    @Inject
    BackgroundExecutor _defaultExecutor;

    /**
     * The owner's modification key; only state-changing operations are given one.
     */
    protected ModificationKey _key = null;
    /**
     * Subclasses set this; cancel returns false while it is false.
     */
    protected boolean _isCancelable = false;
    /**
     * Subclasses set this; pause returns false while it is false, though resume still starts a
     * never-started operation.
     */
    protected boolean _isPausable = false;
    /**
     * Volatile because updateProgress writes it on the worker thread and getProgress reads it on
     * other threads.
     */
    protected volatile P _progress = null;

    /**
     * Read by OperationOwnerDelegate for logging.
     */
    OperationOwner _owner = null;

    private final boolean _isStateChanging;
    private String _id = null;

    /**
     * State, throwable and the flags below are written under this object's monitor, which is also
     * the monitor checkForInterruption and waitForCompletion wait on. State and throwable are read
     * without it.
     */
    private volatile OperationState _state = OperationState.INITIALIZED;
    private volatile Throwable _throwable = null;
    /**
     * Set by markStarted and also by cancel, so an operation cancelled before it started can no
     * longer be started or run.
     */
    private boolean _isStarted = false;
    /**
     * What doWork threw, turned into the final state by triggerCompletion.
     */
    private Throwable _workThrowable = null;
    /**
     * Set once in triggerCompletion; after that, setState ignores its calls and a second
     * triggerCompletion throws.
     */
    private boolean _isCompletionTriggered = false;
    /**
     * Set only after the removed signal, so waitForCompletion returns only after the owner and the
     * manager have been told.
     */
    private boolean _isCompleted = false;

    private SignalFactory.SignalImpl<Operation<P>> _stateChangeSignal;
    private SignalFactory.SignalImpl<Operation<P>> _progressSignal;
    private SignalFactory.SignalImpl<Operation<P>> _workDoneSignal;
    private SignalFactory.SignalImpl<Operation<P>> _removedSignal;

    /**
     * Runs the lifecycle on the executor given to start, so a direct call to run() stays distinct.
     */
    private final Runnable _lifecycleRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            executeLifecycle();
        }
    };

    /**
     * @param isStateChanging whether the operation changes its owner's state. A state-changing
     *                        operation is given the owner's modification key when registered.
     */
    protected Operation(boolean isStateChanging)
    {
        this._isStateChanging = isStateChanging;
    }

    /**
     * Called after injection. Creates the signals and registers with the OperationManager, which
     * assigns the id owners need when the operation is registered with them.
     */
    public void postConstruct()
    {
        // Every dispatch uses these signals, so postConstruct must run before start, run, cancel,
        // pause or resume, or they throw a NullPointerException.
        this._stateChangeSignal = this._signalFactory.createSignal();
        this._progressSignal = this._signalFactory.createSignal();
        this._workDoneSignal = this._signalFactory.createSignal();
        this._removedSignal = this._signalFactory.createSignal();

        this._operationManager.registerOperation(this);
    }

    /**
     * Sets the owner and registers this operation with it.
     */
    public void setOwner(OperationOwner owner)
    {
        this.setOwner(owner, false);
    }

    /**
     * Sets the owner and registers this operation with it. With waitForTurn, a state-changing
     * operation that meets another running state-changing operation of the owner waits for it to
     * end and then registers (the download, parse and set steps of one article run in parallel
     * lists); otherwise, or when the other one never started, the owner refuses it.
     */
    public void setOwner(OperationOwner owner, boolean waitForTurn)
    {
        // Stored before registering, since triggerCompletion calls operationComplete on the owner
        // it finds here.
        this._owner = owner;
        while (true)
        {
            try
            {
                owner.registerOperation(this);
                return;
            }
            catch (IllegalArgumentException refused)
            {
                Operation<?> current = owner.getCurrentStateChangingOperation();
                if (!waitForTurn || !isStateChanging())
                {
                    throw refused;
                }
                // With no current operation to wait for, the loop just tries registration again.
                if (current != null)
                {
                    try
                    {
                        // Returns after the other operation's triggerCompletion has told the
                        // owner, so the next registration attempt normally succeeds; if that
                        // operation never started, this throws and the original refusal is
                        // rethrown.
                        current.waitForCompletion();
                    }
                    catch (InterruptedException | OperationException e)
                    {
                        throw refused;
                    }
                }
                Thread.yield();
            }
        }
    }

    public String getId()
    {
        return this._id;
    }

    void setId(String id)
    {
        this._id = id;
    }

    public boolean isStateChanging()
    {
        return this._isStateChanging;
    }

    void provideKey(ModificationKey key)
    {
        this._key = key;
    }

    public OperationState getState()
    {
        return this._state;
    }

    public Throwable getThrowable()
    {
        return this._throwable;
    }

    public P getProgress()
    {
        return this._progress;
    }

    /**
     * Returns true once the operation has reached COMPLETED, FAILED or CANCELLED.
     */
    public boolean isDone()
    {
        return isFinalState(this._state);
    }

    public boolean isActive()
    {
        return this._state == OperationState.ACTIVE;
    }

    public Signal<Operation<P>> getStateChangeSignal()
    {
        return this._stateChangeSignal;
    }

    public Signal<Operation<P>> getProgressSignal()
    {
        return this._progressSignal;
    }

    public Signal<Operation<P>> getWorkDoneSignal()
    {
        return this._workDoneSignal;
    }

    public Signal<Operation<P>> getRemovedSignal()
    {
        return this._removedSignal;
    }

    /**
     * Does not check the state, and handlers run on whichever thread reports the progress.
     */
    protected void updateProgress(P progress)
    {
        this._progress = progress;
        this._progressSignal.dispatch(this);
    }

    protected void setState(OperationState state)
    {
        this.setState(state, null);
    }

    /**
     * Sets the state, and the throwable when one is given. May be called from other threads while
     * doWork runs; once the final state has been set by triggerCompletion it is ignored.
     */
    protected void setState(OperationState state, Throwable throwable)
    {
        synchronized (this)
        {
            if (this._isCompletionTriggered)
            {
                DpsLog.w(DpsLogCategory.OPERATIONS, "Ignoring state %s for finished operation %s", state, this);
                return;
            }
            this._state = state;
            if (throwable != null)
            {
                this._throwable = throwable;
            }
            // Wakes threads in checkForInterruption and waitForCompletion so they recheck the
            // state; a worker held by PAUSED goes on once the state is anything else.
            this.notifyAll();
        }
        // Dispatched after leaving the monitor, so handlers never run while holding the lock that
        // cancel, pause and resume need.
        this._stateChangeSignal.dispatch(this);
    }

    /**
     * Starts the operation on the default background executor.
     */
    public void start() throws DoubleStartException
    {
        this.start(this._defaultExecutor);
    }

    /**
     * Marks the operation ACTIVE and runs it on the given executor.
     */
    public void start(Executor executor) throws DoubleStartException
    {
        // markStarted runs first, on the caller's thread, so a second start throws before anything
        // reaches the executor, and the state is already ACTIVE when the work begins.
        this.markStarted();
        executor.execute(this._lifecycleRunnable);
    }

    /**
     * Runs the operation on the calling thread. An operation that was already started or finished
     * is left alone.
     */
    @Override
    public void run()
    {
        try
        {
            // Unlike start, a refusal here is logged and not thrown, since run() cannot declare
            // the checked DoubleStartException.
            this.markStarted();
        }
        catch (DoubleStartException e)
        {
            DpsLog.w(DpsLogCategory.OPERATIONS, "Not running operation %s: it was already started", this);
            return;
        }
        this.executeLifecycle();
    }

    private void markStarted() throws DoubleStartException
    {
        synchronized (this)
        {
            if (this._isStarted)
            {
                throw new DoubleStartException("Operation was already started: " + this);
            }
            this._isStarted = true;
            this._state = OperationState.ACTIVE;
        }
        this._stateChangeSignal.dispatch(this);
    }

    private void executeLifecycle()
    {
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        Throwable workThrowable = null;
        try
        {
            // The name is restored in the finally block, since executor threads are reused for
            // other work.
            thread.setName(threadName + " " + this.getClass().getSimpleName() + ":" + this.getThreadDescription());
            // Holds a paused operation until it is resumed, and skips the work of one cancelled since
            // it was started.
            this.checkForInterruption();
            this.doWork();
        }
        catch (Throwable t)
        {
            // Catches every throwable, including Errors and CancellationException, so
            // triggerCompletion always runs and decides the final state.
            workThrowable = t;
        }
        finally
        {
            thread.setName(threadName);
        }

        synchronized (this)
        {
            // Written under the monitor so that triggerCompletion, which reads it inside its own
            // synchronized block, sees the value.
            this._workThrowable = workThrowable;
        }

        try
        {
            this.triggerCompletion();
        }
        catch (OperationException e)
        {
            // Nothing above the executor could receive the exception, so it is only logged.
            DpsLog.e(DpsLogCategory.OPERATIONS, e, "Could not complete operation %s", this);
        }
    }

    /**
     * Sets the final state and dispatches it, dispatches work done, tells the owner and the
     * OperationManager, dispatches removed and then releases the threads waiting for completion.
     * Overrides call super first; the state is final once it returns.
     */
    protected void triggerCompletion() throws OperationException
    {
        synchronized (this)
        {
            if (this._isCompletionTriggered)
            {
                throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "Operation was already completed: " + this);
            }
            // Set first, so setState calls from other threads are ignored from here on and the
            // state decided below stays final.
            this._isCompletionTriggered = true;

            // FAILED or CANCELLED set while the work ran is kept.
            if (this._state == OperationState.FAILED)
            {
                // A FAILED state set through setState without a throwable takes the work
                // throwable, which stays null when doWork returned normally.
                if (this._throwable == null)
                {
                    this._throwable = this._workThrowable;
                }
            }
            else if (this._state != OperationState.CANCELLED)
            {
                // From ACTIVE or PAUSED, a CancellationException gives CANCELLED, any other
                // throwable gives FAILED holding that throwable, and no throwable gives COMPLETED;
                // so a state still PAUSED here also becomes COMPLETED when doWork returned
                // normally.
                if (this._workThrowable instanceof CancellationException)
                {
                    this._state = OperationState.CANCELLED;
                }
                else if (this._workThrowable != null)
                {
                    this._state = OperationState.FAILED;
                    this._throwable = this._workThrowable;
                }
                else
                {
                    this._state = OperationState.COMPLETED;
                }
            }
            if (this._state == OperationState.FAILED)
            {
                DpsLog.w(DpsLogCategory.OPERATIONS, this._throwable, "Operation failed %s", this);
            }
        }

        try
        {
            // Listeners get state change and work done while the owner and the manager still hold
            // the operation; removed comes after both are told.
            this._stateChangeSignal.dispatch(this);
            this._workDoneSignal.dispatch(this);

            // The owner is null when setOwner was never called.
            if (this._owner != null)
            {
                this._owner.operationComplete(this);
            }
            this._operationManager.operationComplete(this);

            this._removedSignal.dispatch(this);
        }
        finally
        {
            // Waiters are released even if a handler throws.
            synchronized (this)
            {
                this._isCompleted = true;
                this.notifyAll();
            }
        }
    }

    /**
     * Cancels the operation if it is cancelable and not done. A never-started operation is
     * finished at once, with work done and removed dispatched.
     *
     * @return false when refused
     */
    public boolean cancel()
    {
        boolean wasStarted;
        synchronized (this)
        {
            // Refused once a final state is reached, so a second cancel returns false.
            if (!this._isCancelable || isFinalState(this._state))
            {
                return false;
            }
            wasStarted = this._isStarted;
            this._isStarted = true;
            this._state = OperationState.CANCELLED;
            // Wakes a worker held in checkForInterruption by PAUSED, which then throws
            // CancellationException; a worker inside doWork that never checks runs on, and
            // triggerCompletion keeps CANCELLED.
            this.notifyAll();
        }

        // A started operation is finished by its own worker; a never-started one has no worker, so
        // completion runs here on the cancelling thread.
        if (wasStarted)
        {
            this._stateChangeSignal.dispatch(this);
        }
        else
        {
            try
            {
                this.triggerCompletion();
            }
            catch (OperationException e)
            {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Could not complete cancelled operation %s", this);
            }
        }
        return true;
    }

    /**
     * Pauses an ACTIVE, pausable operation. The worker thread is not interrupted; it holds at its
     * next checkForInterruption.
     *
     * @return false when refused
     */
    public boolean pause()
    {
        synchronized (this)
        {
            // Only an ACTIVE operation can pause, so pausing one that is PAUSED, INITIALIZED or
            // finished returns false.
            if (!this._isPausable || this._state != OperationState.ACTIVE)
            {
                return false;
            }
            this._state = OperationState.PAUSED;
        }
        this._stateChangeSignal.dispatch(this);
        return true;
    }

    /**
     * Resumes a PAUSED operation, or starts one that was never started, pausable or not.
     *
     * @return false when refused
     */
    public boolean resume()
    {
        boolean wasStarted;
        synchronized (this)
        {
            wasStarted = this._isStarted;
            if (wasStarted)
            {
                // A started operation that is ACTIVE, CANCELLED or in any other state but PAUSED
                // is refused.
                if (this._state != OperationState.PAUSED)
                {
                    return false;
                }
                this._state = OperationState.ACTIVE;
                // Releases the worker waiting in checkForInterruption.
                this.notifyAll();
            }
        }

        if (!wasStarted)
        {
            try
            {
                // Goes through start, so the operation runs on the default executor whatever
                // _isPausable is.
                this.start();
            }
            catch (DoubleStartException e)
            {
                // Started by another thread in the meantime.
                return false;
            }
            return true;
        }

        this._stateChangeSignal.dispatch(this);
        return true;
    }

    /**
     * Blocks until the operation has completed and its removed signal was dispatched.
     *
     * @throws InterruptedException if the waiting thread is interrupted
     * @throws OperationException   if the operation was never started
     */
    public void waitForCompletion() throws InterruptedException, OperationException
    {
        synchronized (this)
        {
            // An operation cancelled before it started counts as started here, and its completion
            // already ran in cancel, so the wait returns at once.
            if (!this._isStarted)
            {
                throw new OperationException(ViewerExceptionCode.INVALID_OPERATION_STATE, "Operation was never started: " + this);
            }
            // Loops to ride out spurious wakeups and the notifyAll calls made by mere state
            // changes.
            while (!this._isCompleted)
            {
                this.wait();
            }
        }
    }

    /**
     * Blocks while the operation is PAUSED, then throws a CancellationException if it was
     * cancelled. Waits on this object's monitor, so callers may hold it.
     */
    protected void checkForInterruption() throws InterruptedException
    {
        synchronized (this)
        {
            // wait releases the monitor even when the caller holds it reentrantly, so resume and
            // cancel can take it and call notifyAll to end the wait.
            while (this._state == OperationState.PAUSED)
            {
                this.wait();
            }
            // Checked after the pause loop, so cancelling a paused operation ends the wait and
            // throws at once.
            if (this._state == OperationState.CANCELLED)
            {
                throw new CancellationException("Operation was cancelled: " + this);
            }
        }
    }

    /**
     * The work of the operation. A CancellationException ends it as CANCELLED, any other throwable
     * as FAILED.
     */
    protected abstract void doWork() throws Throwable;

    /**
     * Describes the operation in the worker thread's name while it runs.
     */
    protected String getThreadDescription()
    {
        // The id may still be null if the manager has not assigned one, and the thread name then
        // ends in "null".
        return this._id;
    }

    private static boolean isFinalState(OperationState state)
    {
        return state == OperationState.COMPLETED || state == OperationState.FAILED || state == OperationState.CANCELLED;
    }

    @Override
    public String toString()
    {
        // Reads the volatile state without locking, so it can be called from any thread.
        return this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode()) + "[id=" + this._id + ", state=" + this.getState() + "]";
    }
}
