package com.bosch.kitchenexperience.droid.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.DynamicContentSharedResource;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.vo.ManifestJsonDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.Resource;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedResourceUtils {
    private final SettingsService _settingsService;

    @Inject
    public SharedResourceUtils(SettingsService settingsService) {
        _settingsService = settingsService;
    }

    /**
     * Converts a URI pointing to an object in the shared resource frontend virtual filesystem
     * to an object in the backend filesystem.
     */
    public Uri convertSharedResourceUri(DynamicContent content, Map<String, SharedResource> sharedResources, Uri uri) {
        // Only file URIs are rewritten; any other scheme, or content with no shared resources, is
        // returned unchanged.
        if (UriUtils.isFileUri(uri)) {
            List<DynamicContentSharedResource> dynamicContentSharedResources = content.getSharedResources();
            if (dynamicContentSharedResources != null && !dynamicContentSharedResources.isEmpty() && sharedResources != null && !sharedResources.isEmpty()) {
                DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "convertSharedResourceUri uri=%s", uri);
                Uri inUri = uri;
                String uriString = inUri.toString();
                for (DynamicContentSharedResource dynamicContentSharedResource : dynamicContentSharedResources) {
                    Uri from = Uri.fromFile(dynamicContentSharedResource.getSymbolicLinkFrom());
                    String entityId = dynamicContentSharedResource.getSharedResource().getEntityId();
                    SharedResource sharedResource = sharedResources.get(entityId);
                    if (sharedResource != null) {
                        Uri to = Uri.fromFile(sharedResource.getSymbolicLinkTo());
                        // The trailing slash stops a link-from path such as "/a/res" from matching
                        // a sibling like "/a/res2/x"; only paths strictly inside the linked folder
                        // are converted.
                        if (uriString.startsWith(from.toString() + "/")) {
                            // String replace swaps every occurrence of the from-prefix, not just
                            // the leading one, so a path repeating that prefix deeper down would
                            // be rewritten twice.
                            uri = Uri.parse(uriString.replace(from.toString(), to.toString()));
                            DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Converted shared resource uri to %s", uri);
                            // The first matching shared resource wins; later entries are not
                            // checked once a prefix matches.
                            break;
                        }
                    } else {
                        // A missing entity is logged and skipped so the remaining shared resources
                        // can still match.
                        DpsLog.e(DpsLogCategory.SHARED_RESOURCE, "Failed to find a shared resource matching entity id \"%s\" for dynamicContent \"%s\"", entityId, content.getEntityId());
                    }
                }
            }
        }

        return uri;
    }


    /**
     * Gets mime type for a specified file by looking at its file extension.
     * @return mimetype or NULL
     */
    public String getMimeType(String absolutePath) {
        String mimeType = null;
        // Only the extension decides the type, e.g. "/x/img.png" gives "png" and then "image/png";
        // the file's content is never read.
        String extension = MimeTypeMap.getFileExtensionFromUrl(absolutePath);

        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return mimeType;
    }


    /**
     * Gets a symbolic link file handler for the shared resource object.
     * Note: the returned file does not exist.
     * @return the constructed file, or null if the file cannot be constructed.
     */
    public File createSymbolicLinkFrom(Resource resource) {
        Uri currentUri;
        try {
            // The folder name comes from the last segment of the delivery URL, e.g.
            // ".../shared/abc123" gives "abc123" under the external files dir.
            currentUri = Uri.parse(_settingsService.createDeliveryUrl(resource.href));
        } catch (IOException e) {
            // A delivery URL that cannot be built yields null, so callers must handle a missing
            // link location.
            return null;
        }
        String folderName = currentUri.getLastPathSegment();
        File folder = MainApplication.getAppContext().getExternalFilesDir(null);

        return new File(folder, folderName);
    }

    /**
     * Returns true if it is time to update the shared resource manifest json file.
     * Manifest json needs to be updated if any of the following conditions are fulfilled:
     *    1. A non-null manifestJson object doesn't exist in the manifestJson member.
     *    2. The SHARED_RESOURCE_OBJECTS part of the DynamicContent is not marked as downloaded.
     *    3. One or more shared resource need to be updated.
     *
     */
    public boolean shouldUpdateManifestJson(DynamicContent content) {
        // Despite its name, this flag is true when the SHARED_RESOURCE_OBJECTS part is marked
        // downloaded.
        boolean modelCacheWasDeleted = content.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
        ManifestJsonDescriptor descriptor = content.getManifestJson();
        boolean update;
        if (!modelCacheWasDeleted || descriptor == null) {
            update = true;
            DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource manifest needs updating. downloaded=%b, descriptorNull=%b, %s", modelCacheWasDeleted, descriptor == null, content.getName());
        } else {
            // Reached only with a non-null descriptor, which shouldTrySharedResourceUpdate depends
            // on because it reads getManifestJson() without a null check.
            update = shouldTrySharedResourceUpdate(content);
        }
        return update;
    }

    /**
     * Returns true if shared resources should be updated.
     */
    public boolean shouldTrySharedResourceUpdate(DynamicContent content) {
        boolean shouldUpdate = false;
        // Any single shared resource wanting an auto-update is enough; an empty map gives false.
        for (DynamicContentSharedResource dynamicContentSharedResource : content.getManifestJson().sharedResourcesMap.values()) {
            if (dynamicContentSharedResource.getSharedResource().shouldTryAutoUpdate()) {
                shouldUpdate = true;
                break;
            }
        }
        return shouldUpdate;
    }

    /**
     * Get shared resources in a collection, recursively following shared resources
     * used in its child collections as well.
     *
     * @param collection the collection whose shared resources must be gathered.
     * @return A set of shared resources.
     */
    public Set<UnversionedReference<SharedResource>> getSharedResourcesInCollection(Collection collection) {
        return getSharedResourcesInCollection(collection, true);
    }

    /**
     * Get shared resources in a collection, recursively following shared resources
     * used in its child collections as well.
     *
     * @param collection the collection whose shared resources must be gathered.
     * @param includeDynamicBannerSharedResourcesInChildCollections true if dynamic banners' shared resources must be looked through in
     *                                                              any collection directly under "collection" including "collection" itself
     *                                                             (i.e. any dynamic content at level 1).
     *                                                              false if dynamic banners' shared resources should only be found in "collection"
     *                                                              itself (i.e. any dynamic content at level 0).
     * @return A set of shared resources.
     */
    private Set<UnversionedReference<SharedResource>> getSharedResourcesInCollection(Collection collection, boolean includeDynamicBannerSharedResourcesInChildCollections) {
        // A set is used so a shared resource referenced by several elements appears once.
        Set<UnversionedReference<SharedResource>> sharedResources = new HashSet<>();

        List<ISignalingPagedChunk> chunks = collection.getChunks().getChunks();
        for (ISignalingPagedChunk elements : chunks) {
            // Iterates a clone of each chunk so concurrent paging changes do not disturb the loop.
            List<CollectionElement> cloneElements = elements.getElementsClone();
            for (CollectionElement collectionElement : cloneElements) {
                ContentElement contentElement = collectionElement.getContentElement();
                // At the top level every DynamicContent counts; inside a child collection only
                // DynamicBanner elements count.
                if (   !includeDynamicBannerSharedResourcesInChildCollections && contentElement instanceof DynamicBanner
                    || includeDynamicBannerSharedResourcesInChildCollections && contentElement instanceof DynamicContent) {
                    DynamicContent content = (DynamicContent) contentElement;
                    List<DynamicContentSharedResource> dynamicContentSharedResources = content.getSharedResources();
                    if (dynamicContentSharedResources != null) {
                        for (DynamicContentSharedResource dsr : dynamicContentSharedResources) {
                            sharedResources.add(dsr.getSharedResource());
                        }
                    }
                }
                // Recursive shared resource collection
                if (   includeDynamicBannerSharedResourcesInChildCollections
                    && contentElement instanceof Collection) {
                    Collection childCollection = (Collection) contentElement;
                    Set<UnversionedReference<SharedResource>> childSharedResources = getSharedResourcesInCollection(childCollection, false);
                    for (UnversionedReference<SharedResource> childRef : childSharedResources) {
                        sharedResources.add(childRef);
                    }
                }
            }
        }

        return sharedResources;
    }

    /**
     * Returns the shared resources to use only when every one is installed, with a purge blocker
     * registered on each; otherwise returns null and leaves no blockers registered. A null
     * manifest also returns null.
     */
    public List<SharedResource> getInstalledSharedResources(ManifestJsonDescriptor manifestJson, Object purgeBlocker, boolean canUpdate, PurgeManager purgeManager) {
        boolean installed = true;
        List<SharedResource> sharedResources = new ArrayList<>();
        if (manifestJson == null) {
            DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Manifest json is null. Returning null list of shared resources.");
            return null;
        }
        for (DynamicContentSharedResource value : manifestJson.sharedResourcesMap.values()) {
            UnversionedReference<SharedResource> sharedResourceReference = value.getSharedResource();
            // When updating is allowed, a pending auto-update means the set is not ready yet, so
            // nothing is registered for this entry.
            if (canUpdate && sharedResourceReference.shouldTryAutoUpdate()) {
                DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource should try updating. Returning null list of shared resources.");
                installed = false;
            } else {
                SharedResource latest = sharedResourceReference.getLatest();
                // Without permission to update, an installed current version stands in for a
                // not-yet-installed latest one.
                if (!canUpdate && !latest.isInstalled() && sharedResourceReference.getCurrent().isInstalled()) {
                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Latest shared resource version is not installed. Using current version instead");
                    latest = sharedResourceReference.getCurrent();
                }
                // The blocker is registered before the install check so the rollback loop below
                // can release it uniformly.
                purgeManager.registerPurgeBlocker(latest, purgeBlocker, false);
                sharedResources.add(latest);
                if (!latest.isInstalled()) {
                    installed = false;
                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource is not installed. Returning null list of shared resources.");
                }
            }
            // Stops at the first failure; only resources added so far hold blockers, which is
            // exactly what gets released.
            if (!installed) {
                break;
            }
        }
        if (installed) {
            return sharedResources;
        }
        // Not all shared resources are installed: release the purge blockers registered above.
        for (SharedResource sharedResource : sharedResources) {
            purgeManager.unregisterPurgeBlocker(sharedResource, purgeBlocker, false, false);
        }

        return null;
    }

    /**
     * Up to date means the same DynamicContent instance and the same shared resources in any
     * order; only sizes and membership are compared, by equals.
     */
    public boolean isUpToDate(DynamicContent latestDynamicContent, List<SharedResource> latestSharedResources, DynamicContent currentDynamicContent, List<SharedResource> currentSharedResources) {
        // Reference comparison: two equal but distinct DynamicContent objects count as different
        // versions.
        if (latestDynamicContent != currentDynamicContent) {
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Content is not up to date because current and latest version do not match.");
            return false;
        } else if (currentSharedResources.size() == latestSharedResources.size()) {
            for(SharedResource latestSharedResource: latestSharedResources) {
                if (!currentSharedResources.contains(latestSharedResource)) {
                    DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Content is not up to date because the current shared resource list does not contain the latest version of \"%s\"", latestSharedResource.getEntityId());
                    return false;
                }
            }
            return true;
        } else {
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Content is not up to date because the current shared resource size is %d and the latest size is %d.", currentSharedResources.size(), latestSharedResources.size());
            return false;
        }
    }
}
