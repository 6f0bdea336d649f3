/*
 * Operation that moves a FilteredCollection into an in-progress pin state and persists it, picking
 * the silent or normal state from the constructor flag and leaving an already pinned collection
 * untouched.
 */
package com.bosch.kitchenexperience.droid.operation.pinning;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.FilteredCollection.PinState;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;

public class SetPinInProgressOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;
    private final String _collectionId;
    private final boolean _isSilent;

    public SetPinInProgressOperation(FilteredCollection collection, boolean isSilent) {
        super(true);
        this._collection = collection;
        // Id captured once for the log line and the thread description.
        this._collectionId = collection.getId();
        this._isSilent = isSilent;
    }

    @Override
    protected void doWork() throws Throwable {

        // The flag is set only if collection has not already been pinned
        if (!_collection.isPinStateSet(PinState.PINNED)) {

            // Example: isSilent true on an unpinned collection sets PIN_IN_PROGRESS_SILENT.
            PinState pinState = _isSilent ? PinState.PIN_IN_PROGRESS_SILENT : PinState.PIN_IN_PROGRESS;
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s", pinState, _collectionId);

            // Set PIN_IN_PROGRESS flag on collection
            _collection.setPinState(this._key, this, pinState);
            // persist runs only when a state was set, right after setPinState.
            _collection.persist();
        }
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
