/*
 * Holds one lazily created Operation per queued key, run by the scheduler or fetched directly.
 * getOperation builds it once under the item's lock, stamps the start time, notifies the subclass
 * through onStartTimeChanged, then attaches the removal handler to the operation's removed signal.
 * If the creator returns null, it calls that handler with null instead.
 */
package com.bosch.kitchenexperience.droid.operation;

import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.TimeUtils;

abstract class OperationTaskQueueItem implements Comparable<OperationTaskQueueItem>, Runnable {
    private final Signal.Handler<Operation> _removedHandler;
    private final TimeUtils _timeUtils;

    public final Object key;
    public final OperationCreator builder;

    private boolean _operationCreated = false;
    private Operation _operation = null;
    /**
     * -1 means not started; volatile because it is written outside the lock and read by the owning
     * queue.
     */
    volatile long startTimeNs = -1;

    OperationTaskQueueItem(Object key, OperationCreator builder, Signal.Handler<Operation> removedHandler, TimeUtils timeUtils) {
        this.key = key;
        this.builder = builder;
        _removedHandler = removedHandler;
        _timeUtils = timeUtils;
    }

    public Operation getOperation() {
        synchronized (this) {
            if (_operationCreated) {
                return _operation;
            }
            _operation = builder.create();
            _operationCreated = true;
        }

        startTimeNs = _timeUtils.getElapsedRealtimeNanos();
        onStartTimeChanged();

        // Only the first caller gets here; later callers return the cached value early.
        if (_operation == null) {
            _removedHandler.onDispatch(null);
            return null;
        }
        _operation.getRemovedSignal().add(_removedHandler);
        return _operation;
    }

    abstract void onStartTimeChanged();

    @Override
    public void run() {
        Operation operation = getOperation();
        if (operation != null) {
            operation.run();
        }
    }

    @Override
    public int compareTo(OperationTaskQueueItem another) {
        if (another == null) return 1;
        // Example: start times 5 and -1 compare as -1, so started items sort first; two unstarted
        // items compare equal.
        if (startTimeNs == another.startTimeNs) return 0;
        if (startTimeNs == -1) return 1;
        if (another.startTimeNs == -1) return -1;
        return startTimeNs < another.startTimeNs ? -1 : 1;
    }
}
