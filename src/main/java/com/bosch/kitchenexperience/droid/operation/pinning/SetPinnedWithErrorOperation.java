/*
 * Operation that marks a FilteredCollection PINNED_WITH_ERROR and persists it. Its guard checks
 * only the error state, so unlike the in-progress and pinned operations it also writes to a
 * collection that is currently PINNED.
 */
package com.bosch.kitchenexperience.droid.operation.pinning;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.FilteredCollection.PinState;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;

public class SetPinnedWithErrorOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;
    private final String _collectionId;

    public SetPinnedWithErrorOperation(FilteredCollection collection) {
        super(true);
        this._collection = collection;
        // Id captured once for the log line and the thread description.
        this._collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {

        // PINNED_WITH_ERROR flag can be set only if collection is not already pinned with error
        if (!_collection.isPinStateSet(PinState.PINNED_WITH_ERROR)) {

            // Set PINNED_WITH_ERROR flag on collection
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s", PinState.PINNED_WITH_ERROR, _collectionId);
            // Reached from any state other than PINNED_WITH_ERROR, so running it twice writes only
            // once.
            _collection.setPinState(this._key, this, PinState.PINNED_WITH_ERROR);
            // persist runs only when the state was changed, right after setPinState.
            _collection.persist();
        }
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
