/*
 * Builds the ordered work items that pin one FilteredCollection and unpin its other versions.
 * getItems returns, in this order, one item per earlier pinned version that clears its pin flags,
 * an item that sets the in-progress state, items that fetch all paged chunks and download all
 * collection elements, an item that sets the pinned state, and one item per earlier version that
 * unpins it. Each item checks the collection's pin state when asked whether to run, so the later
 * steps only run while the collection is in one of the two in-progress states. Download failures
 * go to a shared handler that marks the collection pinned-with-error when PinUtils deems the error
 * unrecoverable, while failures on earlier versions are ignored.
 */
package com.bosch.kitchenexperience.droid.operation.pinning;

import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinUtils;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.FilteredCollection.PinState;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationList;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

/**
 * Represents all the download operations required to pin a collection: pinning paged chunks, pinning all required elements inside the collection and updating the flags on that collection.
 */

public class PinCollectionOperationList extends OperationList {

    /**
     * Injected by PinCollectionOperationList$$InjectAdapter; _databaseUtils is used when prior
     * versions are first looked up, the other three inside item callbacks and the failure handler.
     */
    @Inject DatabaseUtils _databaseUtils;
    @Inject OperationFactory _operationFactory;
    @Inject PinManager _pinManager;
    @Inject PinUtils _pinUtils;

    /**
     * Filled on the first call to priorPinnedVersions and reused afterwards; null means not yet
     * looked up.
     */
    private List<FilteredCollection> _priorPinnedVersions;
    private final CollectionElement _collectionElement;
    private final FilteredCollection _collection;
    /**
     * Selects PIN_IN_PROGRESS_SILENT instead of PIN_IN_PROGRESS when the in-progress state is set.
     */
    private final boolean _isSilent;

    /**
     * Creates an operation list corresponding to all the downloads that need to be done to pin a collection. The pinned collection flag will be set when all operations complete
     * successfully.
     *
     * @param isSilent - a pinning request can be denoted as silent, which sets the PIN_IN_PROGRESS_SILENT state instead of PIN_IN_PROGRESS.
     */
    public PinCollectionOperationList(CollectionElement collectionElement, FilteredCollection collection, boolean isSilent) {
        _collectionElement = collectionElement;
        _collection = collection;
        _isSilent = isSilent;
    }

    @Override
    public String getThreadDescription() {
        // Describes the work by the collection name.
        return _collection.getName();
    }

    public Collection getCollection() {
        return _collection;
    }

    /**
     * Loads the other versions of the same entity once, drops those whose pin state is NONE, and
     * caches the result. Because clearPinFlagsOnPriorVersions and unpinPriorVersions both call it,
     * they iterate the same list, built when getItems first runs and not refreshed afterwards. The
     * list returned by DatabaseUtils must support removal through its iterator.
     */
    private List<FilteredCollection> priorPinnedVersions() {
        if (_priorPinnedVersions == null) {
            _priorPinnedVersions = _databaseUtils.getOtherVersionFilteredCollections(_collection.getEntityId(), _collection.getId());

            // Filter out FilteredCollections that have never been pinned
            Iterator<FilteredCollection> collectionIterator = _priorPinnedVersions.iterator();
            while (collectionIterator.hasNext()) {
                FilteredCollection priorCollection = collectionIterator.next();

                // Example: three other versions in states NONE, PINNED and PIN_IN_PROGRESS leave
                // two in the list.
                if (priorCollection.isPinStateSet(PinState.NONE)) {
                    collectionIterator.remove();
                }
            }
        }
        return _priorPinnedVersions;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<OperationListItem> clearPinFlagsOnPriorVersions() {
        List<OperationListItem> ops = new ArrayList<OperationList.OperationListItem>();

        // An empty prior list yields no items here, and the returned list is still a new mutable
        // ArrayList.
        for (final FilteredCollection priorVersion : priorPinnedVersions()) {
            OperationListItem setPinUnpinInProgressItem = new OperationListItem() {

                @Override
                public boolean needsToPerformOperation() {
                    // Always runs, so the clear operation is requested for every listed prior
                    // version.
                    return true;
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws Exception {
                    // The operation obtained from the prior version is resumed, not started,
                    // before it is returned.
                    Operation operation = priorVersion.getOrCreateClearPinFlagsOperation();
                    operation.resume();
                    return operation;
                }

                @Override
                public void onFailure(@SuppressWarnings("rawtypes") Operation operation) throws Exception {
                    // don't fail the whole call because of one version failure
                }
            };
            ops.add(setPinUnpinInProgressItem);
        }

        return ops;
    }

    @SuppressWarnings("rawtypes")
    private List<OperationListItem> unpinPriorVersions() {
        List<OperationListItem> ops = new ArrayList<OperationList.OperationListItem>();

        for (final FilteredCollection priorVersion : priorPinnedVersions()) {
            OperationListItem unpinCollectionItem = new OperationListItem() {

                @Override
                public boolean needsToPerformOperation() {
                    // Checked when the item is asked, not when the list was built, so a version
                    // whose state is NONE by then is skipped.
                    return !priorVersion.isPinStateSet(PinState.NONE);
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws Exception {
                    // The operation comes from PinManager and is returned without a start or
                    // resume call here.
                    return _pinManager.unpinCollection(priorVersion);
                }

                @Override
                public void onFailure(@SuppressWarnings("rawtypes") Operation operation) throws Exception {
                    // don't fail the whole call because of one version failure
                }
            };

            ops.add(unpinCollectionItem);
        }

        return ops;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected OperationListItem[] getItems() {

        // set the PIN_IN_PROGRESS[_SILENT] flag on that collection
        OperationListItem setPinInProgress = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // Only a collection with no pin state or one pinned with an error is moved to
                // in-progress; in any other state this item is skipped.
                return _collection.isPinStateSet(PinState.NONE) || _collection.isPinStateSet(PinState.PINNED_WITH_ERROR);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation op = _collection.getOrCreateSetPinInProgressOperation(_isSilent);
                op.resume();
                return op;
            }
        };

        // start fetching paged chunks for that collection (if it has not been done already)
        OperationListItem downloadCollectionPagedChunks = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // Runs only while the collection is in progress, so if the collection is in
                // neither in-progress state at this point, this item and the two that follow are
                // skipped.
                return _collection.isPinStateSet(PinState.PIN_IN_PROGRESS)
                        || _collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation operation = _collection.getOrCreatePinPagedChunksOperation();
                operation.resume();
                return operation;
            }

            @Override
            public void onFailure(Operation operation) throws Exception {
                // The qualified this is needed: an unqualified call would resolve to this
                // anonymous class's own onFailure and recurse.
                PinCollectionOperationList.this.onFailure(operation);
            }
        };

        // put all collection elements inside a download bucket
        OperationListItem downloadCollectionElements = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                return _collection.isPinStateSet(PinState.PIN_IN_PROGRESS)
                        || _collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                // Built fresh from the factory with both the collection element and the
                // collection, and started rather than resumed.
                Operation operation = _operationFactory.createCollectionElementsDownloadOperationBucket(_collectionElement, _collection);
                operation.start();
                return operation;
            }

            @Override
            public void onFailure(Operation operation) throws Exception {
                PinCollectionOperationList.this.onFailure(operation);
            }
        };

        // if all operations succeeded, set the "pinned" flag on the collection
        OperationListItem setPinned = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // Same in-progress check as the downloads; its place after the two download items
                // in the list is what puts the pinned step after them.
                return _collection.isPinStateSet(PinState.PIN_IN_PROGRESS)
                        || _collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation op = _collection.getOrCreateSetPinnedOperation();
                op.resume();
                return op;
            }
        };

        // The returned list is a new ArrayList, so it is extended in place; prior-version clears
        // come first and prior-version unpins come last, after setPinned.
        List<OperationListItem> operationListItems = clearPinFlagsOnPriorVersions();

        operationListItems.add(setPinInProgress);
        operationListItems.add(downloadCollectionPagedChunks);
        operationListItems.add(downloadCollectionElements);
        operationListItems.add(setPinned);

        operationListItems.addAll(unpinPriorVersions());

        // Passing an array of exactly the list size makes toArray fill and return that array in
        // list order.
        return operationListItems.toArray(new OperationListItem[operationListItems.size()]);
    }

    @SuppressWarnings("rawtypes")
    private void onFailure(Operation operation) throws Exception {
        // A null throwable or one that is not a DistributionException fails the instanceof check
        // and leaves the pin state unchanged.
        Throwable t = operation.getThrowable();
        if (t instanceof DistributionException) {
            DistributionException de = (DistributionException) t;
            // Recoverable distribution errors also leave the pin state as it is.
            if (!_pinUtils.isRecoverableException(de)) {
                // If the pin action result is not recoverable, set pin with error flags
                Operation errorOperation = _collection.getOrCreateSetPinnedWithErrorOperation();

                // This operation needs to be done right away
                errorOperation.start();
                // Blocks the caller of onFailure until the error operation completes, so the
                // handler returns only after it has finished.
                errorOperation.waitForCompletion();
            }
        }
    }
}
