/*
 * Cancelable, pausable operation that keeps asking the collection to load the next page into its
 * leading chunk until that chunk reports it is complete. Each round checks for interruption, waits
 * for the load to finish, and fails this operation with the load's throwable, or with a generic
 * exception when none was recorded. The leading chunk is read again after every page, so a chunk
 * replaced by the load is the one checked next.
 */
package com.bosch.kitchenexperience.droid.operation.pinning;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.operation.collection.CollectionLoadMoreElementsOperation;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk.LoadMoreOption;

/**
 * Downloads all the paged chunks inside a collection.
 */
public class PinCollectionPagedChunksOperation extends Operation<OperationProgress> {

    private final Collection _collection;
    /**
     * Id captured at construction for the log lines, the error text and the thread description.
     */
    private final String _collectionId;

    public PinCollectionPagedChunksOperation(Collection collection) {
        super(false);

        _isCancelable = true;
        _isPausable = true;

        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        // If the leading chunk is already complete the loop body never runs and only the final log
        // line is written.
        ISignalingPagedChunk currentChunk = _collection.getLeadingChunk();

        // continue fetching a new page of collection elements as long as the current page is not complete
        // (meaning: there are more elements to fetch)
        while (!currentChunk.isComplete()) {
            // Checked once per page, before each fetch, never in the middle of a page load.
            checkForInterruption();

            DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Fetching the next page of collection %s", currentChunk.currentSize(), currentChunk.totalSize(), _collectionId);

            CollectionLoadMoreElementsOperation op = _collection.loadMoreElements(currentChunk, LoadMoreOption.NEXT);
            // Waiting here means pages are fetched one at a time and the loop condition sees the
            // chunk after this page's load has ended.
            op.waitForCompletion();

            if (op.getState() == OperationState.FAILED) {
                Throwable t = op.getThrowable();
                if (t != null) {
                    throw t;
                } else {
                    // Makes a failed load fail this operation even when the load recorded no
                    // throwable.
                    throw new Exception("Failed to fetch the next page of collection " + _collectionId);
                }
            }

            // Re-read because the load may leave a different chunk in the leading position;
            // reusing the old reference could test a stale chunk.
            currentChunk = _collection.getLeadingChunk();
        }

        DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Finished fetching pages for collection %s", currentChunk.currentSize(), currentChunk.totalSize(), _collectionId);
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
