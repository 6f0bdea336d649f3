/*
 * Removes duplicate work items per key for one OperationTaskType and limits how often each key can
 * run, for a TaskScheduler that uses this object as its TaskQueue through add and poll.
 * requestOperation either builds the operation at once or schedules an item. A key already in the
 * pending map gets no new item. When the type has a throttle window, a started item stays in the
 * throttle structures until that window has passed since its start, and new requests for its key
 * are refused. Each item's removal handler clears its own entries when its operation ends, and
 * failed items of retry-enabled types are kept until retryFailedOperationsIfNecessary resubmits
 * them.
 */
package com.bosch.kitchenexperience.droid.operation;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.TimeUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.TaskQueue;
import com.bosch.kitchenexperience.droid.utils.concurrent.TaskScheduler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * A wrapper around a TaskQueue and TaskScheduler. This ensures only a single pending operation of each type exists per key.
 */
class OperationTaskQueue implements TaskQueue<OperationTaskQueueItem> {
    private final TaskScheduler<OperationTaskQueueItem> _scheduler;
    private final TimeUtils _timeUtils;
    private final OperationTaskType _taskType;
    /**
     * Backs add and poll for the scheduler in FIFO order. Items can also leave early when run
     * immediately or cancelled.
     */
    private final LinkedList<OperationTaskQueueItem> _inactiveOperationQueue = new LinkedList<OperationTaskQueueItem>(); // Unsorted list of inactive operations
    /**
     * Null unless the type retries non-terminal failures, and each access below is guarded by that
     * same flag.
     */
    private final LinkedList<OperationTaskQueueItem> _failedRetryOperationQueue;
    /**
     * Ordered by compareTo: started items by ascending start time, unstarted ones last. This lets
     * cleanupThrottleQueue stop at the first entry that is unstarted or still inside the window.
     */
    private final PriorityQueue<OperationTaskQueueItem> _throttledQueue = new PriorityQueue<OperationTaskQueueItem>();
    private final Map<Object, OperationTaskQueueItem> _throttledObjects = new HashMap<Object, OperationTaskQueueItem>();
    /**
     * Key to its one pending item; entries leave on completion, failure or cancellation.
     */
    private final Map<Object, OperationTaskQueueItem> _pendingOperations = new HashMap<Object, OperationTaskQueueItem>();
    /**
     * True only for a positive window; with zero, as for DYNAMIC_BANNER_DOWNLOAD, no throttle
     * structure is ever touched.
     */
    private final boolean _isThrottlingEnabled;

    OperationTaskQueue(OperationTaskType taskType, BackgroundExecutor executor, TimeUtils timeUtils) {
        _taskType = taskType;
        _isThrottlingEnabled = taskType.getThrottleDurationNs() > 0;
        _scheduler = new TaskScheduler<OperationTaskQueueItem>(executor, this, 1);
        _timeUtils = timeUtils;
        _failedRetryOperationQueue = taskType.isRetryNonTerminalFailuresEnabled() ? new LinkedList<OperationTaskQueueItem>() : null;
    }

    @Override
    public synchronized boolean add(OperationTaskQueueItem item) {
        return _inactiveOperationQueue.add(item);
    }

    @Override
    public synchronized OperationTaskQueueItem poll() {
        return _inactiveOperationQueue.isEmpty() ? null : _inactiveOperationQueue.removeFirst();
    }

    public void pause() {
        _scheduler.pause();
    }

    public void resume() {
        _scheduler.resume();
    }

    /**
     * Returns an operation only for immediate requests; scheduled requests, non-immediate
     * duplicates and throttled keys all return null.
     */
    public Operation requestOperation(final Object key, final OperationCreator creator, boolean createOperationImmediately) {
        DpsLog.v(DpsLogCategory.OPERATIONS, "Requested operation. immediate=%b, %s:\"%s\"", createOperationImmediately, _taskType, creator.getStringForLogging());

        OperationTaskQueueItem queueItem;
        synchronized (this) {
            if (_pendingOperations.containsKey(key)) {
                DpsLog.v(DpsLogCategory.OPERATIONS, "Queue item is pending. Not creating a new one. %s:\"%s\"", _taskType, creator.getStringForLogging());

                OperationTaskQueueItem immediateItem = createOperationImmediately ? _pendingOperations.get(key) : null;
                // Taking the item out of the inactive list means poll cannot also hand it to the
                // scheduler. If the scheduler already took it, getOperation returns the same
                // cached operation.
                if (immediateItem != null && _inactiveOperationQueue.remove(immediateItem)) {
                    DpsLog.v(DpsLogCategory.OPERATIONS, "Queue item has not been started. Removing item from inactive queue before we return an immediate operation. %s:\"%s\"", _taskType, creator.getStringForLogging());
                }
                return immediateItem == null ? null : immediateItem.getOperation();
            }

            if (isOperationBeingThrottled(key)) {
                // Holds nanoseconds until divided. Example: a 70 s window started 25 s ago leaves
                // 45e9 ns, logged as 45.
                long remainingSeconds = _taskType.getThrottleDurationNs() - (_timeUtils.getElapsedRealtimeNanos() - _throttledObjects.get(key).startTimeNs);
                remainingSeconds = remainingSeconds == 0 ? 0 : remainingSeconds / 1000000000;
                DpsLog.v(DpsLogCategory.OPERATIONS, "Ignoring Operation request. Operation is being throttled for %d more seconds. %s:\"%s\"", remainingSeconds, _taskType, creator.getStringForLogging());
                return null;
            }

            // The handler exists before its item, so this slot lets it later check that the map
            // still holds its own item; it is filled right after construction.
            final OperationTaskQueueItem[] itemHolder = new OperationTaskQueueItem[1];
            queueItem = new OperationTaskQueueItem(key, creator, new Signal.Handler<Operation>() {
                @Override
                public void onDispatch(Operation operation) {
                    // A null or completed operation only drops the pending entry and keeps any
                    // throttle entry, so the key stays blocked until the window expires.
                    if (operation == null || operation.getState() == OperationState.COMPLETED) {
                        synchronized (OperationTaskQueue.this) {
                            if (_pendingOperations.get(key) == itemHolder[0]) {
                                _pendingOperations.remove(key);
                            }
                            DpsLog.v(DpsLogCategory.OPERATIONS, "Completed operation. %s:\"%s\"", _taskType, creator.getStringForLogging());
                            return;
                        }
                    }

                    // Any other end state, such as FAILED, also frees the throttle entry so the
                    // key can be requested again at once.
                    OperationState state = operation.getState();
                    synchronized (OperationTaskQueue.this) {
                        // A cancelled key is already gone from the pending map, so nothing is
                        // cleaned twice. A newer item for the same key is left alone.
                        if (_pendingOperations.get(key) == itemHolder[0]) {
                            OperationTaskQueueItem item = _pendingOperations.remove(key);
                            if (item != null) {
                                _inactiveOperationQueue.remove(item);
                                if (state == OperationState.FAILED && _taskType.isRetryNonTerminalFailuresEnabled()) {
                                    _failedRetryOperationQueue.add(item);
                                }
                            }
                            if (_isThrottlingEnabled) {
                                _throttledQueue.remove(item);
                                _throttledObjects.remove(key);
                            }
                        }
                        DpsLog.v(DpsLogCategory.OPERATIONS, "Operation completed with status %s. %s:\"%s\"", state, _taskType, creator.getStringForLogging());
                    }
                }
            }, _timeUtils) {
                @Override
                void onStartTimeChanged() {
                    if (_isThrottlingEnabled) {
                        synchronized (OperationTaskQueue.this) {
                            _throttledQueue.remove(this);
                            _throttledQueue.offer(this);
                        }
                    }
                }
            };

            itemHolder[0] = queueItem;
            _pendingOperations.put(key, queueItem);
            if (_isThrottlingEnabled) {
                _throttledQueue.offer(queueItem);
                _throttledObjects.put(key, queueItem);
            }
        }

        // Done outside the lock, so the creator's work and scheduling do not hold this queue's
        // monitor.
        Operation operation = null;
        if (createOperationImmediately) {
            operation = queueItem.getOperation();
        } else {
            _scheduler.schedule(queueItem);
        }

        return operation;
    }

    /**
     * An absent key does nothing. A started item keeps its throttle entry, so its key stays
     * blocked for the rest of the window. An unstarted one is released fully.
     */
    public synchronized void cancelOperation(Object key) {
        if (_pendingOperations.containsKey(key)) {
            OperationTaskQueueItem item = _pendingOperations.remove(key);
            if (item != null) {
                DpsLog.d(DpsLogCategory.OPERATIONS, "Cancelling operation request for %s:\"%s\"", _taskType, item.builder.getStringForLogging());
                _inactiveOperationQueue.remove(item);
                if (_taskType.isRetryNonTerminalFailuresEnabled()) {
                    _failedRetryOperationQueue.remove(item);
                }

                // If the operation hasn't started yet, remove it from the throttle queue entirely
                if (_isThrottlingEnabled && item.startTimeNs == -1) {
                    _throttledQueue.remove(item);
                    _throttledObjects.remove(key);
                }
            }
        }
    }

    private synchronized boolean isOperationBeingThrottled(Object key) {
        if (_isThrottlingEnabled) {
            cleanupThrottleQueue();
            if (_throttledObjects.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pops expired entries from the head. A delta equal to the window still counts as throttled.
     * Example: with a 10 s window, a head started 12 s ago is popped; if the next started 4 s ago,
     * the loop stops.
     */
    private synchronized void cleanupThrottleQueue() {
        while (!_throttledQueue.isEmpty()) {
            OperationTaskQueueItem queueItem = _throttledQueue.peek();
            if (queueItem.startTimeNs == -1) {
                break;
            }

            long deltaSinceLastOperation = _timeUtils.getElapsedRealtimeNanos() - queueItem.startTimeNs;
            if (deltaSinceLastOperation <= _taskType.getThrottleDurationNs()) {
                break;
            }

            DpsLog.v(DpsLogCategory.OPERATIONS, "Duration since last operation %d is greater than throttle duration %d. No longer preventing operation %s:\"%s\"", deltaSinceLastOperation, _taskType.getThrottleDurationNs(), _taskType, queueItem.builder.getStringForLogging());
            _throttledQueue.poll();
            _throttledObjects.remove(queueItem.key);
        }
    }

    public OperationTaskType getOperationTaskType() {
        return _taskType;
    }

    /**
     * The list is copied and cleared under the lock, so failures that arrive during resubmission
     * go to the live list, not the copy. Each copy is requested again as a scheduled request, so a
     * key that is pending or throttled again is skipped.
     */
    void retryFailedOperationsIfNecessary() {
        if (_taskType.isRetryNonTerminalFailuresEnabled()) {
            LinkedList<OperationTaskQueueItem> queue;
            synchronized (this) {
                DpsLog.d(DpsLogCategory.OPERATIONS, "Retrying %d operations of type %s", _failedRetryOperationQueue.size(), _taskType);
                queue = new LinkedList<OperationTaskQueueItem>(_failedRetryOperationQueue);
                _failedRetryOperationQueue.clear();
            }
            for (OperationTaskQueueItem queueItem : queue) {
                requestOperation(queueItem.key, queueItem.builder, false);
            }
        }
    }
}
