package com.bosch.kitchenexperience.droid.operation;

import android.app.Activity;
import android.net.NetworkInfo;

import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.collection.SignalingHashMap;
import com.bosch.kitchenexperience.droid.utils.ActivityLifecycleService;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.TimeUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationManager
{
    /**
     * The read and write locks guard only _currentOperations; the task queues and blockers use the
     * object monitor instead.
     */
    private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private Lock _readLock = this._lock.readLock();
    private Lock _writeLock = this._lock.writeLock();

    private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    /**
     * Holds one UUID made ahead of time on the executor, so assigning an ID usually only collects
     * an already computed value.
     */
    private FutureTask<String> _uuidRequest = null;
    private Callable<String> _uuidCallable = new Callable<String>()
    {
        @Override
        public String call() throws Exception
        {
            return "Native-" + UUID.randomUUID().toString();
        }
    };

    // map of OperationTaskQueues, one for each defined OperationTaskType
    private final Map<OperationTaskType, OperationTaskQueue> _taskQueues = new HashMap<OperationTaskType, OperationTaskQueue>();

    // set of objects that want to block low priority operations from running
    private final Set<Object> _operationBlockers = new HashSet<Object>();

    // need to retry failed ops when the network comes back
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>()
    {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> change)
        {
            NetworkInfo oldInfo = (NetworkInfo) change.getOldValue();
            NetworkInfo newInfo = (NetworkInfo) change.getNewValue();

            // Retries only on a move from no network or disconnected to connected, not on every
            // network change.
            if ((oldInfo == null || !oldInfo.isConnected()) && newInfo != null && newInfo.isConnected())
            {
                DpsLog.d(DpsLogCategory.OPERATIONS, "We're back online. Retrying operations if necessary.");
                retryFailedOperationsIfNecessary();
            }
        }
    };

    // need to retry failed ops when the app comes back to the foreground
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            // if we resumed a CollectionActivity, the app is now in the foreground
            if (activity instanceof CollectionActivity)
            {
                DpsLog.d(DpsLogCategory.OPERATIONS, "Activity resumed. Retrying operations if necessary.");
                retryFailedOperationsIfNecessary();
            }
        }
    };

    // executor used to satisfy requests for IDs
    private final BackgroundExecutor _executor;

    @Inject
    public OperationManager(BackgroundExecutor executor, NetworkUtils networkUtils, ActivityLifecycleService activityLifecycleService, TimeUtils timeUtils)
    {
        this._executor = executor;

        // start loading data to use when generating operation IDs
        this._uuidRequest = new FutureTask<String>(this._uuidCallable);
        // Started in the constructor so the first generateOperationId call finds a UUID already
        // being made.
        this._executor.execute(this._uuidRequest);

        // listen for events affecting the status of operations
        networkUtils.getNetworkChangedSignal().add(this._networkChangedHandler);
        activityLifecycleService.getActivityResumedSignal().add(this._activityResumedHandler);

        // create the queues defined in the OperationTaskType enum
        for (OperationTaskType op : OperationTaskType.values())
        {
            // Every OperationTaskType gets its queue here, so the lookups in requestOperation and
            // cancelOperation always find one for any enum value.
            this._taskQueues.put(op, new OperationTaskQueue(op, executor, timeUtils));
        }
    }

    /**
     * Registers the given Operation, assigning it an ID if it doesn't have one yet.
     *
     * @param operation The Operation to register
     */
    void registerOperation(Operation<?> operation)
    {
        this._writeLock.lock();
        try
        {
            // If ID generation is interrupted or fails, the error is only logged and the operation
            // is stored with its ID still null.
            if (operation.getId() == null)
            {
                try
                {
                    operation.setId(generateOperationId());
                }
                catch (InterruptedException e)
                {
                    // this shouldn't happen
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
                }
                catch (ExecutionException e)
                {
                    // this shouldn't happen
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
                }
            }

            this._currentOperations.put(operation.getId(), operation);
        }
        finally
        {
            this._writeLock.unlock();
        }
    }

    /**
     * This method should be called when the given Operation's doWork method is done running.
     *
     * @param operation The Operation to remove
     */
    void operationComplete(Operation<?> operation)
    {
        this._writeLock.lock();
        try
        {
            this._currentOperations.remove(operation.getId());
        }
        finally
        {
            this._writeLock.unlock();
        }
    }

    private String generateOperationId() throws InterruptedException, ExecutionException
    {
        try
        {
            // Blocks until the prepared UUID is ready; the finally block below queues the next one
            // even when get throws.
            return this._uuidRequest.get();
        }
        finally
        {
            // Called only from registerOperation under the write lock, so replacing the shared
            // FutureTask cannot race with another caller.
            this._uuidRequest = new FutureTask<String>(this._uuidCallable);
            this._executor.execute(this._uuidRequest);
        }
    }

    // -----------------------------------------------------
    // Task queue methods
    // -----------------------------------------------------
    public Operation requestOperation(OperationTaskType operationType, Object operationKey, OperationCreator operationCreator, boolean createOperationImmediately)
    {
        // A disabled type returns null, so callers must handle a null operation.
        if (!operationType.isEnabled())
        {
            return null;
        }

        final OperationTaskQueue taskQueue;
        synchronized (this)
        {
            taskQueue = this._taskQueues.get(operationType);
        }
        return taskQueue.requestOperation(operationKey, operationCreator, createOperationImmediately);
    }

    public void cancelOperation(OperationTaskType operationType, Object operationKey)
    {
        final OperationTaskQueue taskQueue;
        synchronized (this)
        {
            taskQueue = this._taskQueues.get(operationType);
        }
        taskQueue.cancelOperation(operationKey);
    }

    /**
     * Register the given Object as blocking all low-priority operations.
     */
    public void registerBlockerOnLowPriorityOperations(Object blocker)
    {
        synchronized (this)
        {
            // A blocker added twice counts once, since the set ignores duplicates.
            if (this._operationBlockers.add(blocker))
            {
                // Low-priority queues are paused only when the first blocker arrives; more
                // blockers change nothing.
                if (this._operationBlockers.size() == 1)
                {
                    DpsLog.d(DpsLogCategory.OPERATIONS, "We have an operation blocker. Preventing new low-priority operations from being started.");

                    for (OperationTaskQueue queue : this._taskQueues.values())
                    {
                        if (queue.getOperationTaskType().isLowPriority())
                        {
                            queue.pause();
                        }
                    }
                }
            }
        }
    }

    /**
     * Unregister the given Object as blocking low-priority operations. If no other objects are blocking operations,
     * all low priority operations will be allowed to start.
     */
    public void unregisterBlockerOnLowPriorityOperations(Object blocker)
    {
        synchronized (this)
        {
            if (this._operationBlockers.remove(blocker))
            {
                // Queues resume only when the last blocker leaves; removing an unknown blocker
                // does nothing.
                if (this._operationBlockers.isEmpty())
                {
                    DpsLog.d(DpsLogCategory.OPERATIONS, "All operation blockers have been removed. No longer preventing low-priority operations from starting.");

                    for (OperationTaskQueue queue : this._taskQueues.values())
                    {
                        if (queue.getOperationTaskType().isLowPriority())
                        {
                            queue.resume();
                        }
                    }
                }
            }
        }
    }

    /**
     * Called from network and activity signal handlers on whatever thread dispatches them, without
     * taking this object's lock.
     */
    private void retryFailedOperationsIfNecessary()
    {
        for (OperationTaskQueue queue : this._taskQueues.values())
        {
            queue.retryFailedOperationsIfNecessary();
        }
    }
}
