/*
 * Operation that marks a FilteredCollection as PINNED and persists it, doing nothing when it is
 * already pinned.
 */
package com.bosch.kitchenexperience.droid.operation.pinning;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.FilteredCollection.PinState;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;

public class SetPinnedOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;
    private final String _collectionId;

    public SetPinnedOperation(FilteredCollection collection) {
        super(true);
        this._collection = collection;
        // Id captured once for the log line and the thread description.
        this._collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {

        // The flag is set only if collection has not already been pinned
        if (!_collection.isPinStateSet(PinState.PINNED)) {

            // Set PINNED flag on collection
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s", PinState.PINNED, _collectionId);
            // Reached from any state other than PINNED, including the in-progress and
            // pinned-with-error states.
            _collection.setPinState(this._key, this, PinState.PINNED);
            // persist runs only when the state was changed, right after setPinState.
            _collection.persist();
        }
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
