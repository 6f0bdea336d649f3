/*
 * Offers the per-collection shared-resource update checks as an OperationBucket instead of
 * requesting them all at once. getItems builds one item per shared-resource reference in the
 * collection. Each item says whether its check is due and, when submitted, requests the
 * SHARED_RESOURCE_UPDATE_CHECK operation and resumes it. The success and failure hooks do nothing
 * and there is no initial download progress, so the bucket adds nothing beyond the operations it
 * submits.
 */
package com.bosch.kitchenexperience.droid.operation.update;

import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadProgress;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationBucket;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationTaskType;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CollectionSharedResourceUpdateCheckOperationBucket extends OperationBucket {

    private final Collection _collection;
    private final OperationFactory _operationFactory;
    private final SharedResourceUtils _sharedResourceUtils;

    public CollectionSharedResourceUpdateCheckOperationBucket(Collection collection, OperationFactory operationFactory, SharedResourceUtils sharedResourceUtils) {
        _collection = collection;
        _operationFactory = operationFactory;
        _sharedResourceUtils = sharedResourceUtils;
    }

    @Override
    protected void onOperationSuccess() {
    }

    @Override
    protected void onOperationFailure() {
    }

    @Override
    protected OperationBucketItem[] getItems() {
        // The set is read again on every getItems call, so the items reflect the collection's
        // shared resources at that moment, not at construction.
        Set<UnversionedReference<SharedResource>> sharedResources = _sharedResourceUtils.getSharedResourcesInCollection(_collection);
        List<OperationBucketItem> items = new ArrayList<>();

        // The reference must be final so each anonymous item can capture its own reference.
        for(final UnversionedReference<SharedResource> reference : sharedResources) {
            items.add(new OperationBucketItem() {
                @Override
                public boolean needsToPerformOperation() {
                    // This is the inverse of the skip rule in
                    // CollectionSharedResourceUpdateCheckOperation: only references not flagged
                    // for auto-update need a check.
                    return reference.shouldTryAutoUpdate() == false;
                }

                @Override
                public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                    // The progress listener is not used; the true flag differs from the false
                    // passed by the non-bucket operation.
                    Operation op = _operationManager.requestOperation(
                        OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK,
                        reference,
                        new SharedResourceUpdateCheckOperationCreator(reference, _collection, _operationFactory),
                        true
                    );

                    // requestOperation can return null here; only a non-null operation is resumed,
                    // and null is handed back to the caller as is.
                    if(op != null) {
                        op.resume();
                    }
                    return op;
                }
            });
        }

        // An empty shared-resource set yields an empty array, not null.
        return items.toArray(new OperationBucketItem[items.size()]);
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        // Null means this bucket reports no starting download progress.
        return null;
    }

}
