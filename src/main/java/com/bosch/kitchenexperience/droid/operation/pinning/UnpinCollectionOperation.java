/*
 * Unpins one collection: doWork clears the collection's pin state, persists it, and then releases
 * the purge holds that the collection places on its own content and on itself. While it walks
 * every chunk's elements, the operation registers itself as a purge-operation blocker, and it
 * removes that blocker once both kinds of hold are released. It finishes by dismissing the
 * collection's swipeable download notification. The collection id is captured at construction and
 * serves as the thread description.
 */
package com.bosch.kitchenexperience.droid.operation.pinning;

import com.bosch.kitchenexperience.droid.collectionview.pinning.PinUtils;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.Purgeable;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;

import java.util.List;

import javax.inject.Inject;

public class UnpinCollectionOperation extends Operation<OperationProgress> {

    @Inject
    PurgeManager _purgeManager;

    @Inject
    PinUtils _pinUtils;

    private final FilteredCollection _collection;
    /**
     * Read once in the constructor, so getThreadDescription returns the id without going back to
     * the collection.
     */
    private final String _collectionId;

    public UnpinCollectionOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
        _collectionId = collection.getId();
    }


    @Override
    protected void doWork() throws Throwable {

        DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);
        _collection.setPinState(_key, this, FilteredCollection.PinState.NONE);

        // The cleared NONE state is stored before any purge hold below is released.
        _collection.persist();

        // Release the collection's hold on its elements and on itself so their files can be purged.
        _purgeManager.addPurgeOperationBlocker(this); //ensure there is no purge triggered while we do this
        List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
        for (ISignalingPagedChunk chunk : chunks) {
            List<CollectionElement> collectionElements = chunk.getElements();
            for (CollectionElement element : collectionElements) {
                ContentElement contentElement = element.getContentElement();
                // Only Purgeable content elements carry a hold from the collection; any other
                // element type is skipped.
                if (contentElement instanceof Purgeable) {
                    _purgeManager.unregisterPurgeBlocker((Purgeable) contentElement, _collection, true, false);
                }
            }
        }
        // The collection is released as its own blocker, after all of its elements have been
        // released.
        _purgeManager.unregisterPurgeBlocker(_collection, _collection, true, false);
        // This removal pairs with the addPurgeOperationBlocker call above and ends the window in
        // which purges are held off.
        _purgeManager.removePurgeOperationBlocker(this);
        _pinUtils.dismissSwipeableDownloadNotification(_collection);
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
