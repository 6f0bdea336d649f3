/*
 * Requests an update check for each shared resource in one collection. doWork asks
 * SharedResourceUtils for the collection's shared-resource references and logs how many it found.
 * For each reference it asks the inherited operation manager for a SHARED_RESOURCE_UPDATE_CHECK
 * operation, built by a SharedResourceUpdateCheckOperationCreator that holds the reference,
 * collection and factory. References already flagged for auto-update get no check.
 */
package com.bosch.kitchenexperience.droid.operation.update;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationTaskType;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;

import java.util.Set;

public class CollectionSharedResourceUpdateCheckOperation extends Operation {

    private final Collection _collection;
    private final OperationFactory _operationFactory;
    private final SharedResourceUtils _sharedResourceUtils;

    public CollectionSharedResourceUpdateCheckOperation(Collection collection, OperationFactory operationFactory, SharedResourceUtils sharedResourceUtils) {
        super(false);
        _collection = collection;
        _operationFactory = operationFactory;
        _sharedResourceUtils = sharedResourceUtils;
    }

    @Override
    protected void doWork() throws Throwable {
        Set<UnversionedReference<SharedResource>> sharedResources = _sharedResourceUtils.getSharedResourcesInCollection(_collection);

        DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Checking for shared resource updates. Found %d shared resources in collection %s", sharedResources.size(), _collection.getId());

        for(UnversionedReference<SharedResource> reference : sharedResources) {
            // A reference flagged to try auto-update already needs updating, as the log says, so
            // no check is requested for it and the loop moves on.
            if(reference.shouldTryAutoUpdate() == true) {
                DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource needs update. Skipping update check. %s", reference.getEntityId());
                continue;
            }

            // The returned operation is ignored and the last argument is false here, whereas the
            // bucket variant passes true and resumes what it gets back. An empty set makes this
            // loop a no-op after logging a count of 0.
            _operationManager.requestOperation(
                OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK,
                reference,
                new SharedResourceUpdateCheckOperationCreator(reference, _collection, _operationFactory),
                false
            );
        }
    }

    @Override
    public String getThreadDescription() {
        // The collection id labels the thread, while the creator for this operation logs the
        // collection name instead.
        return _collection.getId();
    }

}
