/*
 * Sets a purgeable item's last-accessed time and persists it. It runs as a state-changing
 * operation with no result, and its thread description is the item's id.
 */
package com.bosch.kitchenexperience.droid.operation.purge;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Purgeable;
import com.bosch.kitchenexperience.droid.operation.Operation;

/**
 * Updates the last accessed time.
 */
public class UpdateAccessedTimeOperation extends Operation<Void>
{
    private final Purgeable _purgeable;
    private final long _lastAccessedTime;

    public UpdateAccessedTimeOperation(Purgeable purgeable, long lastAccessedTime)
    {
        // this is a state changing operation
        super(true);
        _purgeable = purgeable;
        _lastAccessedTime = lastAccessedTime;
    }

    @Override
    public void doWork() throws Throwable
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s", _purgeable.getClass().getSimpleName(), _lastAccessedTime, _purgeable.getId());
        // The time is applied with this operation's key and persisted right away. Nothing here
        // compares it with the time already held.
        _purgeable.setLastAccessedTime(_key, _lastAccessedTime);
        _purgeable.persist();
    }

    @Override
    public String getThreadDescription()
    {
        return _purgeable.getId();
    }
}
