/*
 * Builds an operation list that unpins every version of a collection's entity that is still
 * pinned. getItems asks PinManager for the versions that can be unpinned and skips those whose pin
 * state is already NONE. For a user-initiated request it records a cancellation event for each
 * version that was still being pinned. Each remaining version becomes an item that always runs and
 * submits PinManager's unpin operation for that version. The items follow the iteration order of
 * the returned set.
 */
package com.bosch.kitchenexperience.droid.operation.pinning;

import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationList;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class UnpinCollectionOperationList extends OperationList {

    @Inject
    PinManager _pinManager;
    @Inject
    CollectionEvents _collectionEvents;

    private final FilteredCollection _collection;
    /**
     * Controls only the analytics call: system-initiated unpins never record a download
     * cancellation.
     */
    private final boolean _isUserInitiated;

    public UnpinCollectionOperationList(FilteredCollection collection, boolean isUserInitiated) {
        _collection = collection;
        _isUserInitiated = isUserInitiated;
    }

    @Override
    protected OperationListItem[] getItems() {
        // The lookup uses the entity id rather than this collection instance, so sibling versions
        // of the same entity are unpinned as well.
        final Set<FilteredCollection> collections = _pinManager.getCollectionVersionsThatCanBeUnpinned(_collection.getEntityId());
        List<OperationListItem> listItems = new ArrayList<OperationListItem>();

        // Turn all collections whose pinState is not NONE into unpin operations
        for (final FilteredCollection collection : collections) {
            if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {

                //Only track if there is a user operation
                if(_isUserInitiated && (collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) ||
                        collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT))){
                    _collectionEvents.trackDownloadTerminatedByUserCancellation(collection);
                }

                // The anonymous item captures the final loop variable, so each item unpins its own
                // version and not the last one iterated.
                listItems.add(new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        // The NONE filter has already been applied when the list was built, so no
                        // further check is made at run time.
                        return true;
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation() throws Exception {
                        return _pinManager.unpinCollection(collection);
                    }
                });
            }
        }

        DpsLog.d(DpsLogCategory.PINNING, "Creating an unpin operation list with %d items for entityId=%s", listItems.size(), _collection.getEntityId());

        // If no version is still pinned, this returns an empty array, and the log above reports 0
        // items.
        return listItems.toArray(new OperationListItem[listItems.size()]);
    }
}
