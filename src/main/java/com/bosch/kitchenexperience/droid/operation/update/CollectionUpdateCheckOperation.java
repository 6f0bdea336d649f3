/*
 * Checks a filtered collection for a newer version and moves its reference to it. doWork does
 * nothing for search collections. Otherwise it fetches the latest descriptor, then either asks the
 * injected CollectionDependencyHelper for fresh content visibility or reuses the previous data's
 * visibility map and hash. Next it stores the descriptor's edge auth token on the current EDS
 * collection, persists the entity made from the descriptor and marks the update done. _helper must
 * be injected before doWork runs, since both the visibility check and processDependencies call it.
 */
package com.bosch.kitchenexperience.droid.operation.update;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.ContentVisibilityResponse;
import com.bosch.kitchenexperience.droid.entitlement.EdgeAuthToken;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.FilteredCollectionData;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionUpdateCheckOperation extends EntityUpdateCheckOperation {

    private UnversionedReference<FilteredCollection> _collection;
    /**
     * Passed through to updateDependencies.
     */
    private boolean _isTopLevelCollection;
    /**
     * When true, visibility is re-checked even if nothing else calls for it.
     */
    private boolean _forceVisibilityCheck;

    @Inject
    CollectionDependencyHelper _helper;

    public CollectionUpdateCheckOperation(UnversionedReference<FilteredCollection> collection, boolean isTopLevelCollection, boolean forceVisibilityCheck) {
        super(collection);
        _collection = collection;
        _isTopLevelCollection = isTopLevelCollection;
        _forceVisibilityCheck = forceVisibilityCheck;
    }

    @Override
    protected void doWork() throws Throwable {
        final FilteredCollection currentCollection = _collection.getCurrent();

        // Search collections are skipped entirely, with no logging and no state change.
        if (!currentCollection.isSearch()) {
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(currentCollection));
            DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Requested: %s", DpsLog.getName(currentCollection));

            CollectionDescriptor desc = (CollectionDescriptor) getLatestVersion();

            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(currentCollection));
            DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Response: %s", DpsLog.getName(currentCollection));

            // A missing descriptor fails the operation by throwing instead of leaving the
            // reference untouched.
            if (desc == null) {
                throw new Throwable("Get latest version did not produce a new descriptor.");
            }

            // Any one condition triggers a fresh check: forced, a descriptor differing from the
            // latest EDS collection, expired visibility, or either auto-update flag. Example: an
            // expiry of 1500 with the clock at 1500 counts as expired because the test is <=.
            if (_forceVisibilityCheck || !_collection.getLatest().getEdsCollection().isSame(desc)
                || _collection.getVisibilityExpireTimestamp() <= System.currentTimeMillis()
                || _collection.shouldForceAutoUpdate() || _collection.shouldTryAutoUpdate()) {
                desc.contentVisibilityResponse = _helper.checkRestrictedContentVisibility(desc);

                // The new expiry is timestamp plus duration, e.g. 1000 + 500 = 1500; a null
                // response leaves the previous expiry in place.
                if (desc.contentVisibilityResponse != null) {
                    _collection
                            .setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp
                                    + desc.contentVisibilityResponse.duration);
                }
            } else {
                // Reuses the cached visibility so no entitlement call is made; without previous
                // data the descriptor's response is left as it came.
                FilteredCollectionData previousData = _collection.getLatest().getFilteredCollectionData();
                if (previousData != null) {
                    desc.contentVisibilityResponse = new ContentVisibilityResponse();
                    desc.contentVisibilityResponse.contentVisibilityMap = previousData.getVisibilityMap();
                    desc.contentVisibilityResponse.hash = previousData.getVisibilityHash();
                }
            }

            Collection edsCollection = currentCollection.getEdsCollection();
            // The token goes onto the current entity's EDS collection, not the new one, and is
            // saved in the background.
            edsCollection.setEdgeAuthToken(new EdgeAuthToken(desc.edgeAuthToken, desc.edgeAuthTokenTimestamp,
                    desc.edgeAuthTokenDuration, desc.edgeAuthTokenScope));
            edsCollection.backgroundPersist();

            // Dependencies are processed only when the entity factory has no filtered collection
            // for this descriptor yet.
            if (!_entityFactory.hasFilteredCollection(desc)) {
                processDependencies(desc);
            }

            FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
            latestEntity.persist();

            // The new entity is persisted before the reference points at it, and the reference is
            // marked updated and persisted last.
            _collection.setLatest(latestEntity);
            _collection.setUpdateCompleted();
            _collection.persist();

            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(currentCollection));
            DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Done: %s", DpsLog.getName(currentCollection));
        }
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        CollectionDescriptor cd = (CollectionDescriptor) newDesc;
        // The final flag is true when no visibility map is known, either because there is no
        // response or the response has no map.
        _helper.updateDependencies((CollectionDescriptor) newDesc, _collection.getCurrent(), _isTopLevelCollection,
                cd.contentVisibilityResponse == null || cd.contentVisibilityResponse.contentVisibilityMap == null);
    }

    @Override
    public String getThreadDescription() {
        return _collection.toString();
    }

}
