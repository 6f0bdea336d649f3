/*
 * Turns the dynamic banners in a collection into work items for the OperationList base class.
 * getItems walks every paged chunk of the collection, keeps only elements whose content is a
 * DynamicBanner, and wraps each one in an anonymous OperationListItem. Each item decides when
 * needsToPerformOperation is called whether the banner or any of its shared resources still needs
 * installing, and submitOperation builds and starts an update-and-download operation from the
 * injected OperationFactory. The two injected fields are read only inside those item callbacks, so
 * member injection has to happen before any item is asked to run.
 */
package com.bosch.kitchenexperience.droid.operation.pinning;

import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.DynamicContentSharedResource;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationList;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Represents the operations required to make sure all the DynamicContent inside a pinned collection are downloaded and up to date.
 */
public class PinCollectionDynamicBannersOperationList extends OperationList {

    /**
     * Both fields are filled by the matching $$InjectAdapter through injectMembers;
     * _sharedResourceUtils is read in needsToPerformOperation and _operationFactory in
     * submitOperation.
     */
    @Inject OperationFactory _operationFactory;
    @Inject SharedResourceUtils _sharedResourceUtils;

    /**
     * The collection whose chunks are scanned; it is also handed to every created operation and
     * supplies the thread description.
     */
    private final Collection _collection;

    public PinCollectionDynamicBannersOperationList(Collection collection) {
        _collection = collection;
    }

    @Override
    public String getThreadDescription() {
        // Describes the work by the collection id.
        return _collection.getId();
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected OperationListItem[] getItems() {
        // To generate the operations list, we process every CollectionElement inside the collection
        // For the ones containing DynamicBanners, we submit an UpdateAndDownload operation

        List<OperationListItem> itemList = new ArrayList<OperationList.OperationListItem>();

        // Every chunk is visited in list order, so item order follows chunk order and then element
        // order within a chunk.
        List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
        for (ISignalingPagedChunk chunk : chunks) {
            List<CollectionElement> collectionElements = chunk.getElementsClone();

            for (final CollectionElement collectionElement : collectionElements) {
                ContentElement contentElement = collectionElement.getContentElement();

                // Elements of any other content type are skipped, so a collection without banners
                // yields an empty array.
                if (contentElement instanceof DynamicBanner) {
                    final DynamicBanner banner = (DynamicBanner) contentElement;

                    // The banner and the collection element are final per iteration, so each item
                    // stays bound to its own banner and element after the loop moves on.
                    OperationListItem itemDynamicBanner = new OperationListItem() {

                        @Override
                        public boolean needsToPerformOperation() {
                            // A banner that is not installed or whose manifest needs updating
                            // forces the whole operation; only when both are fine does the
                            // per-resource check below run.
                            boolean shouldFullUpdate = !banner.isInstalled() || _sharedResourceUtils.shouldUpdateManifestJson(banner);

                            if (shouldFullUpdate) {
                                // the operation has to run
                                return true;
                            }

                            // Here, we check if we need to update each sharedResource individually
                            for (DynamicContentSharedResource dynamicContentSharedResource : banner.getManifestJson().sharedResourcesMap.values()) {
                                UnversionedReference<SharedResource> resourceReference = dynamicContentSharedResource.getSharedResource();
                                // Only the latest version of each referenced resource is checked;
                                // for example, a manifest listing three resources with the second
                                // not installed returns true at the second.
                                SharedResource sharedResource = resourceReference.getLatest();

                                // We consider that any sharedResource missing mean that the operation shall be done.
                                if (!sharedResource.isInstalled()) {
                                    return true;
                                }
                            }

                            // Reached when the banner is installed, its manifest is current and
                            // every shared resource is installed, including when the manifest
                            // lists no shared resources.
                            return false;
                        }

                        @Override
                        public Operation<OperationProgress> submitOperation() throws Exception {
                            Operation operation = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_collection, collectionElement, banner, false);

                            // The operation is started here before it is handed back.
                            operation.start();

                            return operation;
                        }

                    };
                    itemList.add(itemDynamicBanner);

                }
            }
        }

        // Copies the list into an array of the same size, keeping the order in which items were
        // added.
        OperationListItem[] items = new OperationListItem[itemList.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = itemList.get(i);
        }

        return items;
    }

}
