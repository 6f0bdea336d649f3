/*
 * Per-type queue settings: a throttle window in nanoseconds, an enabled flag, a low-priority flag,
 * and whether non-terminal failures are kept for retry. A zero window turns off throttling in
 * OperationTaskQueue.
 */
package com.bosch.kitchenexperience.droid.operation;

public enum OperationTaskType {
    /**
     * 70_000_000_000 ns is 70 seconds; the next two windows are 10 and 30 seconds.
     */
    CARD_PREFETCH(70_000_000_000L, true, true, false),
    COLLECTION_SHARED_RESOURCE_UPDATE_CHECK(10_000_000_000L, true, true, false),
    SHARED_RESOURCE_UPDATE_CHECK(30_000_000_000L, true, true,     false),
    DYNAMIC_BANNER_DOWNLOAD(0, true, false, true);

    private volatile long _throttleDurationNs;
    private final boolean _isLowPriority;
    private final boolean _isEnabled;
    private final boolean _isRetryNonTerminalFailuresEnabled;

    OperationTaskType(long throttleDurationNs, boolean isEnabled, boolean isLowPriority, boolean isRetryNonTerminalFailuresEnabled) {
        _throttleDurationNs = throttleDurationNs;
        _isEnabled = isEnabled;
        _isLowPriority = isLowPriority;
        _isRetryNonTerminalFailuresEnabled = isRetryNonTerminalFailuresEnabled;
    }

    public boolean isEnabled() {
        return _isEnabled;
    }

    public boolean isLowPriority() {
        return _isLowPriority;
    }

    public boolean isRetryNonTerminalFailuresEnabled() {
        return _isRetryNonTerminalFailuresEnabled;
    }

    public long getThrottleDurationNs() {
        return _throttleDurationNs;
    }
}
