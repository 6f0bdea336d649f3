/*
 * Saves a Collection's browse page images, an optional background and one thumbnail per card not
 * hidden from the browse page, under the Collection's root. doWork marks the Collection as
 * download-initiated and derives a URL and a cache-key file name for each image. It copies an
 * image straight from Glide's disk cache when it is there and otherwise queues a DownloadRequest.
 * With the list built it calls the parent doWork, and startDownloads turns each queued request
 * into a download. onOperationSuccess marks the BROWSE_PAGE part downloaded and persists the
 * Collection.
 */
package com.bosch.kitchenexperience.droid.operation.pinning;

import android.util.SparseArray;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadManager;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadTask;
import com.bosch.kitchenexperience.droid.glide.DpsDiskLruCacheWrapper;
import com.bosch.kitchenexperience.droid.glide.DpsGlideUrl;
import com.bosch.kitchenexperience.droid.glide.DpsOriginalKey;
import com.bosch.kitchenexperience.droid.glide.DpsSafeKeyGenerator;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.CardMatrix;
import com.bosch.kitchenexperience.droid.model.CardTemplate;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DistilledCardTemplate;
import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.Layout;
import com.bosch.kitchenexperience.droid.model.Purgeable;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.LayoutCardTemplate;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bumptech.glide.signature.EmptySignature;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

/**
 * Retrieves the background image and the card thumbnails for a Collection so that its browse
 * page can be displayed.
 */
public class PinCollectionBrowsePageOperation extends FileListDownloadOperation {

    // Guards creation of the destination directories.
    private static final Object DIRECTORY_LOCK_FINAL = new Object();

    private final FilteredCollection _collection;
    private final String _collectionId;
    private final DeviceUtils _deviceUtils;
    @Inject PurgeManager _purgeManager;
    @Inject DpsSafeKeyGenerator _safeKeyGenerator;
    /**
     * Filled only in doWork and read by startDownloads; holds just the images that were not found
     * in Glide's cache.
     */
    private final ArrayList<DownloadRequest> _downloadRequests =
            new ArrayList<DownloadRequest>();

    public PinCollectionBrowsePageOperation(FilteredCollection collection,
            DownloadTaskProgressListener progressListener, DpsDownloadManager downloadManager,
            BackgroundExecutor executor, ThreadUtils threadUtils, SettingsService settingsService,
            DeviceUtils deviceUtils) throws IOException {
        // Downloads are staged in the Collection's temp root, with the Collection's root as the
        // final location.
        super(true, collection.getTempRoot(), collection.getRoot(), progressListener,
                downloadManager, threadUtils, executor, settingsService);

        _collection = collection;
        _collectionId = collection.getId();
        _deviceUtils = deviceUtils;
    }

    @Override
    protected Purgeable getPurgeable() {
        // The Collection itself is the Purgeable reported to the parent.
        return _collection;
    }

    @Override
    protected void startDownloads() throws Exception {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Initializing download for browse page: %s",
                _collectionId);

        for (DownloadRequest downloadRequest : _downloadRequests) {
            DpsLog.v(DpsLogCategory.PINNING,
                    "PinCollectionBrowsePageOperation: initiate download %s", downloadRequest.url);

            // The file name here is the same safe key used for the Glide copy, so an image is
            // saved under one name whichever way it was obtained.
            prepareAndStartDownload(downloadRequest.url, downloadRequest.tempRoot,
                    downloadRequest.destRoot, downloadRequest.fileName, null, true,
                    downloadRequest.entity, _collection, true);
        }
    }

    @Override
    protected boolean shouldDownload(final String source) {
        // Every source is downloaded; images found in the cache were already left out of the
        // request list in doWork.
        return true;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Beginning download for browse page: %s",
                _collectionId);

        // Register blocker to prevent the Collection from being purged until we've downloaded the
        // images.
        _purgeManager.registerPurgeBlocker(_collection, _collection, true);

        // DOWNLOAD_INITIATED is persisted before any image is fetched, so it is recorded even if
        // the work below is interrupted or fails.
        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
        _collection.persist();

        final Layout layout = _collection.getLayout();
        // The background is fetched only when the layout uses one and the Collection has a
        // background href. Its URL is built from the default href of the Collection's dynamic
        // thumbnail.
        if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null) {
            final String downloadUrl = _settingsService.createDeliveryUrl(_collection.getId(),
                    _collection.getDynamicThumbnailHref().getDefaultHref());

            // Generate a hash of the declared parameters. If the file exists in the cache, we can
            // copy it to assets.
            final DpsGlideUrl dpsGlideUrl = new DpsGlideUrl(_collection, null, downloadUrl, null);
            // Wrapping the URL's cache key with EmptySignature gives the key used for the disk
            // cache lookup. The safe key generator turns that same key into the file name, so the
            // lookup and the saved file share one identity.
            final DpsOriginalKey cacheKey = new DpsOriginalKey(dpsGlideUrl.getCacheKey(),
                    EmptySignature.obtain());
            final String fileName = _safeKeyGenerator.getSafeKey(cacheKey);

            // On a cache hit the file has already been copied into the root, and no request is
            // queued.
            if (!getImageFromGlide(cacheKey, fileName)) {
                DownloadRequest downloadRequest = new DownloadRequest();
                downloadRequest.entity = _collection;
                downloadRequest.url = downloadUrl;
                downloadRequest.tempRoot = _collection.getTempRoot();
                downloadRequest.destRoot = _collection.getRoot();
                downloadRequest.fileName = fileName;
                _downloadRequests.add(downloadRequest);
            }
        }

        // Card templates are resolved once per template index rather than once per element. A
        // template with no distilled form for the current matrix and usable screen size is stored
        // as null.
        SparseArray<DistilledCardTemplate> distilledTemplates =
                new SparseArray<DistilledCardTemplate>();
        CardMatrix cardMatrix = _collection.getMatrix();
        for (final LayoutCardTemplate layoutCardTemplate : _collection.getLayout()
                .getCardTemplates()) {
            CardTemplate cardTemplate = layoutCardTemplate.getCardTemplate();
            if (cardTemplate.hasDistilled(cardMatrix, _deviceUtils.getUsableScreenDimensions())) {
                distilledTemplates.put(cardTemplate.getIndex(),
                        cardTemplate.getDistilled(cardMatrix, _deviceUtils
                                .getUsableScreenDimensions()));
            } else {
                distilledTemplates.put(cardTemplate.getIndex(), null);
            }
        }

        final List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
        for (final ISignalingPagedChunk chunk : chunks) {
            List<CollectionElement> collectionElements = chunk.getElementsClone();

            for (final CollectionElement collectionElement : collectionElements) {
                // Check for interruption to break out of this loop early.
                checkForInterruption();

                // Retrieve thumbnail href from ContentElement object. If the ContentElement is an
                // Article and hideFromBrowsePage is set, the element is skipped.
                final ContentElement contentElement = collectionElement.getContentElement();
                if (contentElement instanceof Article) {
                    if (((Article) contentElement).hideFromBrowsePage()) {
                        continue;
                    }
                }

                // SparseArray.get returns null both for a stored null and for an index absent from
                // the layout, and either case falls back to the default href below.
                DistilledCardTemplate distilledCardTemplate =
                        distilledTemplates.get(collectionElement.getCardTemplate().getIndex());

                String downloadUrl;
                // A distilled template asks for a thumbnail sized to its image width and height,
                // scaled by the device's image size percent.
                if (distilledCardTemplate != null) {
                    downloadUrl = _settingsService.createDeliveryUrl(contentElement.getId(),
                            contentElement.getDynamicThumbnailHref().getHrefForSize(
                                    distilledCardTemplate.image.width,
                                    distilledCardTemplate.image.height,
                                    _deviceUtils.getImageSizePercent()));
                } else {
                    downloadUrl = _settingsService.createDeliveryUrl(contentElement.getId(),
                            contentElement.getDynamicThumbnailHref().getDefaultHref());
                }

                // Generate a hash of the declared parameters. If the file exists in the cache, we
                // can copy it to assets.
                final DpsGlideUrl dpsGlideUrl = new DpsGlideUrl(contentElement, _collection,
                        downloadUrl, null);
                // Built the same way as the background key, but from the content element, with the
                // Collection passed as the second URL argument.
                final DpsOriginalKey cacheKey = new DpsOriginalKey(dpsGlideUrl.getCacheKey(),
                        EmptySignature.obtain());
                final String fileName = _safeKeyGenerator.getSafeKey(cacheKey);

                if (!getImageFromGlide(cacheKey, fileName)) {
                    DownloadRequest downloadRequest = new DownloadRequest();
                    // For thumbnails the request's entity is the content element rather than the
                    // Collection.
                    downloadRequest.entity = contentElement;
                    downloadRequest.url = downloadUrl;
                    downloadRequest.tempRoot = _collection.getTempRoot();
                    downloadRequest.destRoot = _collection.getRoot();
                    downloadRequest.fileName = fileName;
                    _downloadRequests.add(downloadRequest);
                }
            }
        }

        // The parent's doWork runs last, after _downloadRequests is complete; an interruption
        // thrown by the loop above skips it.
        super.doWork();
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Cancelling download for browse page: %s",
                _collectionId);
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Pausing download for browse page: %s",
                _collectionId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Resuming download for browse page: %s",
                _collectionId);
        return super.resume();
    }

    @Override
    protected void onOperationSuccess() {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Successful download for browse page: %s",
                _collectionId);

        // Only the BROWSE_PAGE part is recorded here. A failed persist is logged and does not turn
        // the success into a failure.
        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.BROWSE_PAGE);

        try {
            _collection.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PINNING, e, "Failed to persist Collection changes");
        }
    }

    @Override
    protected void onOperationFailure() {
        // Only logs; the Collection keeps the DOWNLOAD_INITIATED part set in doWork.
        DpsLog.w(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Failed download for browse page: %s",
                _collectionId);
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // Returns null for every call, so this subclass reports no per-file progress.
        return null;
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }

    /**
     * Get the image from Glide if it exists in cache. If the image is found, copy the cache image
     * file into the location specified by fileName under the Collection's root.
     *
     * @param cacheKey The DpsOriginalKey used for Glide's cache.
     * @param fileName The filename to store the image with.
     * @return <code>true</code> if the image was found in the cache and <code>false</code> otherwise.
     */
    private boolean getImageFromGlide(final DpsOriginalKey cacheKey, final String fileName) {
        // Stays false when the disk cache wrapper is absent, when the key is not cached, or when
        // any exception occurs during lookup or copy; the caller then queues a network download
        // instead.
        boolean success = false;

        try {
            File imageAsset = null;

            if (DpsDiskLruCacheWrapper.get() != null) {
                imageAsset = DpsDiskLruCacheWrapper.get().get(cacheKey);
            }

            if (imageAsset != null) {
                File dest = new File(_collection.getRoot(), fileName);

                // The lock is static, so directory creation is serialized across every instance of
                // this operation, not just within one.
                synchronized (DIRECTORY_LOCK_FINAL) {
                    dest.getParentFile().mkdirs();
                }

                // The cached file is copied to the Collection's root under the safe-key name.
                Files.copy(imageAsset, dest);
                success = true;

                DpsLog.v(DpsLogCategory.BROWSE_PAGE_DOWNLOAD,
                        "PinCollectionBrowsePageOperation: retrieved from Glide %s", cacheKey);
            }
        } catch (Exception e) {
        }

        return success;
    }

    /**
     * Argument holder for one deferred download: the entity it belongs to, its URL, the staging
     * and final roots, and the file name to save it as.
     */
    private class DownloadRequest {
        public Entity entity;
        public String url;
        public File tempRoot;
        public File destRoot;
        public String fileName;
    }
}
