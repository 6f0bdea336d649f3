/*
 * Refreshes only the content visibility of a filtered collection, without fetching a new version.
 * doWork builds a minimal CollectionDescriptor from the current entity's id and self href. It asks
 * the injected EntitlementService for visibility using the current restricted content metadata and
 * extends the visibility expiry. It then makes the entity the factory returns for that descriptor
 * the reference's latest. Unlike CollectionUpdateCheckOperation, it never calls
 * setUpdateCompleted.
 */
package com.bosch.kitchenexperience.droid.operation.update;

import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;

import javax.inject.Inject;

public class CollectionVisibilityCheckOperation extends EntityUpdateCheckOperation {

    @Inject
    EntitlementService _entitlementService;
    private UnversionedReference<FilteredCollection> _collection;

    public CollectionVisibilityCheckOperation(UnversionedReference<FilteredCollection> collection) {
        super(collection);
        _collection = collection;
    }

    @Override
    protected void doWork() throws Throwable {
        FilteredCollection currentEntity = _collection.getCurrent();
        
        CollectionDescriptor desc = new CollectionDescriptor();
        desc.entityId = currentEntity.getEntityId();
        desc.selfHref = currentEntity.getEdsCollection().getSelfHref();
        desc.isSideloaded = false;        
        // Visibility is computed from the current entity's restricted content metadata map, not
        // from a server descriptor.
        desc.contentVisibilityResponse = _entitlementService.getContentVisibility(_collection.getCurrent().getRestrictedContentMetadataMap());

        // Expiry becomes timestamp plus duration; a null response keeps the old expiry.
        if (desc.contentVisibilityResponse != null) {
            _collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);
        }

        // The factory may return an existing entity for this descriptor; it is persisted before
        // the reference switches to it.
        FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
        latestEntity.persist();

        _collection.setLatest(latestEntity);
        _collection.persist();
    }

    @Override
    public String getThreadDescription() {
        return _collection.toString();
    }

}
