/*
 * Downloads one dynamic content item and the shared resources its manifest JSON lists, as two
 * bucket items: the first runs the content download-and-parse list, and the second runs a
 * shared-resources download list. Every shared resource the bucket touches goes into
 * _sharedResources, keyed by entity id, and is registered with the purge manager as blocked by
 * this bucket. The blocks are lifted together in triggerCompletion. The isPrefetch flag is passed
 * to both factory calls, and it also lets the shared-resource item skip entirely when the manifest
 * JSON needs no update.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.DynamicContentSharedResource;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.vo.ManifestJsonDescriptor;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadProgress;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationBucket;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationList;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.exceptions.OperationException;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A {@link OperationBucket} that downloads and parses a {@link DynamicContent} instance
 */
public class DynamicContentDownloadAndParseOperationBucket extends OperationBucket {
    private final CollectionElement _collectionElement;
    private final DynamicContent _dynamicContent;

    // Used for tracking downloaded shared resources and releasing them at the end
    private final Map<String, SharedResource> _sharedResources = new HashMap< >();

    // Used for determining which SharedResources need to be actually downloaded
    private final List <SharedResource> _resourcesToDownload = new ArrayList< >();

    // If true, hint that this is being done as a prefetch operation
    private final boolean _isPrefetch;

    /**
     * Filled by field injection; getItems, its handlers and triggerCompletion all dereference
     * these, so injection must happen before the bucket runs.
     */
    @Inject OperationFactory _operationFactory;
    @Inject PurgeManager _purgeManager;
    @Inject SharedResourceUtils _sharedResourceUtils;

    /**
     * Constructor
     * @param dynamicContent the {@link DynamicContent} instance that is at the core of the download and parse
     * @param collectionElement an existing collection element that contains the {@link DynamicContent} instance
     * @param isPrefetch if true, hint that this is being done as a prefetch operation
     */
    public DynamicContentDownloadAndParseOperationBucket(
            CollectionElement collectionElement,
            DynamicContent dynamicContent,
            boolean isPrefetch) {
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationBucketItem[] getItems() {
        // first, launch DC download if we need to
        OperationBucketItem downloadAndParse = new OperationBucketItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Runs if either half is missing; for example, content that is installed but not
                // parsed still gets the full download-and-parse list.
                return !_dynamicContent.isInstalled() || !_dynamicContent.isParsed();
            }

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener) throws Exception {
                // The list is started here and returned so the bucket can track the running
                // operation.
                Operation op = _operationFactory.createDynamicContentDownloadAndParseOperationList(
                        _dynamicContent,
                        _collectionElement,
                        downloadTaskProgressListener,
                        _isPrefetch);
                op.start();
                return op;
            }
        };

        // next, launch shared resource download if we need to
        OperationBucketItem sharedResourceDownloadAndParse = new OperationBucketItem() {
            // Listens on the work-done signal of the shared-resources list submitted below, once
            // that list has finished its downloads.
            private final Signal.Handler<Operation<OperationProgress>> _workDoneHandler = new Signal.Handler<Operation<OperationProgress>>() {
                @Override
                public void onDispatch(final Operation<OperationProgress> operation) {
                    // Calls update(false) on each manifest reference whose latest version is now
                    // installed; references whose latest is null or not installed are left alone.
                    ManifestJsonDescriptor mjd = _dynamicContent.getManifestJson();

                    if (mjd != null) {
                        for (DynamicContentSharedResource dcsr : _dynamicContent.getManifestJson().sharedResourcesMap.values()) {
                            SharedResource sr = dcsr.getSharedResource().getLatest();

                            if (sr != null && sr.isInstalled()) {
                                dcsr.getSharedResource().update(false);
                            }
                        }
                    }

                    // The cast requires the operation dispatching this signal to be a
                    // SharedResourcesDownloadOperationList; any other type throws
                    // ClassCastException.
                    List<SharedResource> sharedResources = ((SharedResourcesDownloadOperationList) operation).getSharedResources();

                    synchronized (_sharedResources) {
                        for (SharedResource sr : sharedResources) {
                            // put returns the entry previously stored under the same entity id, so
                            // a newer instance replaces an older one.
                            SharedResource old = _sharedResources.put(sr.getEntityId(), sr);

                            _purgeManager.registerPurgeBlocker(sr, DynamicContentDownloadAndParseOperationBucket.this, false);

                            // The old instance is released only when it is a different object; if
                            // the same instance was put again, it stays blocked.
                            if (old != null && old != sr) {
                                _purgeManager.unregisterPurgeBlocker(old, DynamicContentDownloadAndParseOperationBucket.this, false, false);
                            }
                        }
                    }
                }
            };

            @Override
            public boolean needsToPerformOperation() {
                // Without a manifest update, a prefetch skips this item; otherwise the manifest's
                // resources are registered and the item runs only if one is uninstalled. Example:
                // not prefetching, with three listed resources and one uninstalled, the item runs;
                // with all three installed, it is skipped, but all three stay registered as purge
                // blockers. If shouldUpdateManifestJson returns true, the item always runs.
                boolean result = true;

                if (!_sharedResourceUtils.shouldUpdateManifestJson(_dynamicContent)) {
                    if (_isPrefetch) {
                        result = false;
                    } else {
                        synchronized (_sharedResources) {
                            // This branch dereferences getManifestJson() and each getLatest()
                            // without null checks, so both must be present whenever no manifest
                            // update is needed.
                            for (DynamicContentSharedResource dcsr : _dynamicContent.getManifestJson().sharedResourcesMap.values()) {
                                // When the DC is downloaded, we know what SharedResources we want. Remember them.
                                UnversionedReference<SharedResource> reference = dcsr.getSharedResource();
                                SharedResource sr = reference.getLatest();

                                _purgeManager.registerPurgeBlocker(sr, DynamicContentDownloadAndParseOperationBucket.this, false);

                                if (! sr.isInstalled()) {
                                    _resourcesToDownload.add(sr);
                                }

                                _sharedResources.put(sr.getEntityId(), sr);
                            }
                        }

                        if ( _resourcesToDownload.isEmpty() ) {
                            result = false;
                        }
                    }
                }

                return result;
            }

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener)
                    throws Exception {
                OperationList op =
                        _operationFactory.createDynamicContentSharedResourcesDownloadOperationList(
                                _dynamicContent,
                                _collectionElement,
                                downloadTaskProgressListener,
                                _isPrefetch);

                // The handler is attached before start() so it is in place for any dispatch once
                // the list runs.
                op.getWorkDoneSignal().add(_workDoneHandler);

                op.start();
                return op;
            }

        };

        // Content first, shared resources second, matching the order of the comments above.
        return new OperationBucketItem[] { downloadAndParse, sharedResourceDownloadAndParse };
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        return null;
    }

    @Override
    protected void onOperationSuccess() {
    }

    @Override
    protected void onOperationFailure() {
        // noop
    }

    /**
     * Get SharedResources tracked by this Operation that need to be released when it is
     * completed.
     *
     * @return map of SharedResources accessed by entityId
     */
    public Map<String, SharedResource> getSharedResources() {
        // Returns the live map, not a copy; the lock covers only the return, so callers who
        // iterate it must synchronize on it themselves.
        synchronized (_sharedResources) {
            return _sharedResources;
        }
    }

    @Override
    protected void triggerCompletion() throws OperationException {
        // The finally block lifts every purge block this bucket registered, even when the base
        // completion throws.
        try {
            super.triggerCompletion();
        } finally {
            synchronized (_sharedResources) {
                // Unregister all resources
                for (SharedResource sharedResource : _sharedResources.values()) {
                    // Covers both the entries recorded in needsToPerformOperation and those added
                    // by the work-done handler.
                    _purgeManager.unregisterPurgeBlocker(sharedResource, this, false, false);
                }
            }
        }
    }

    @Override
    public String getThreadDescription() {
        return _dynamicContent.getId();
    }
}
