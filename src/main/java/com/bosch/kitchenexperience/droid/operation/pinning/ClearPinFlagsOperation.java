/*
 * Resets a Collection's pin state to NONE and saves it, as one background Operation whose thread
 * is described by the Collection's id.
 */
package com.bosch.kitchenexperience.droid.operation.pinning;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;

public class ClearPinFlagsOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;
    private final String _collectionId;

    public ClearPinFlagsOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
        // The id is read once here, so logging and the thread description use it without going
        // back to the Collection.
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);
        // The state change is passed the operation key and this operation, then persist() writes
        // it out; anything persist throws leaves doWork.
        _collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
        _collection.persist();
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
