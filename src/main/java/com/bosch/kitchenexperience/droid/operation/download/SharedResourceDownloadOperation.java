/*
 * Downloads every resource listed in a shared resource's parsed manifest, after first copying any
 * file whose md5 matches from other stored versions of the same shared resource. startDownloads
 * works through each prior version while holding a purge blocker on it. It then queues one
 * download per resource in priority order and records each resource in _validResources under its
 * trimmed path. getOperationProgress reads that map to total the expected length of pending tasks,
 * and onOperationSuccess marks the JSON_RESOURCES part as downloaded. The manifest must already be
 * set on the shared resource, or reading its resources fails.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.articlemodel.parser.ArticleReaderException;
import com.bosch.kitchenexperience.droid.articlemodel.parser.ManifestJsonReader;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadManager;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadTask;
import com.bosch.kitchenexperience.droid.model.Purgeable;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.vo.ManifestJsonDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.Resource;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadProgress;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.inject.Inject;

/**
 * Handles downloading all non-JSON data for a SharedResource. Before downloading, files with a matching md5 are
 * copied over from any other downloaded versions of the same shared resource found in the database.
 */
public class SharedResourceDownloadOperation extends FileListDownloadOperation {

    // Injected
    @Inject
    PurgeManager _purgeManager;

    /**
     * These helpers come through the constructor, while _purgeManager is set by field injection
     * after construction.
     */
    private final DatabaseUtils _databaseUtils;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ManifestJsonReader _manifestJsonReader;

    private final SharedResource _sharedResource;

    private final String _sharedResourceId;

    /**
     * Maps each resource's trimmed source path to its manifest entry. startDownloads fills it and
     * getOperationProgress reads it; it stays empty when the resource was already installed.
     */
    private final Map<String,Resource> _validResources = new HashMap<String,Resource>();

    /**
     * Class constructor
     * @param sharedResource The shared resource that is being downloaded
     * @param progressListener A listener to handle updates to download progress
     * @param downloadManager The dps internal download manager
     * @param executor The DpsBackgroundExecutor implementation
     * @param databaseUtils Utilities for querying the database
     * @param fileUtils Utilities for file operations
     */
    public SharedResourceDownloadOperation(
            SharedResource sharedResource,
            DownloadTaskProgressListener progressListener,
            DpsDownloadManager downloadManager,
            BackgroundExecutor executor,
            ThreadUtils threadUtils,
            SettingsService settingsService,
            DatabaseUtils databaseUtils,
            FileUtils fileUtils,
            StreamFactory streamFactory,
            ManifestJsonReader manifestJsonReader)
            throws IOException {

        super(
                true,
                sharedResource.getTempRoot(),
                sharedResource.getRoot(),
                progressListener,
                downloadManager,
                threadUtils,
                executor,
                settingsService);

        // The operation reports itself as neither cancelable nor pausable; the cancel and pause
        // overrides below only log and then delegate to the superclass.
        _isCancelable = false;
        _isPausable = false;

        _databaseUtils = databaseUtils;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;

        _sharedResource = sharedResource;
        // The id is cached for log messages and as the thread description.
        _sharedResourceId = sharedResource.getId();
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning download for shared resource: %s", _sharedResourceId);
        super.doWork();
    }

    @Override
    protected Purgeable getPurgeable() {
        return _sharedResource;
    }

    @Override
    protected void startDownloads() throws IOException, ArticleReaderException, SQLException {

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Initializing download for shared resource: %s", _sharedResourceId);

        // An installed shared resource queues no downloads, and _validResources stays empty.
        if(_sharedResource.isInstalled()){
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Shared resource is already installed. Returning immediately: %s", _sharedResourceId);
            return;
        }

        final String sharedResourceRoot = _sharedResource.getManifestJsonHref();
        // Sets how many leading characters to drop from each resource href to get its local source
        // path. For a manifest href of 20 characters, the first 19 are cut, so the path starts at
        // index 19 of the href.
        final int hrefDestinationFrontTrim = sharedResourceRoot.length() - 1;

        final Collection<Resource> resources = _sharedResource.getManifestJson().resources.values();

        // Other versions of this shared resource come from the database; null and an empty list
        // both mean there is nothing to copy from.
        final List<SharedResource> priorSharedResources = _databaseUtils.getOtherVersionSharedResources(_sharedResource);

        if(priorSharedResources != null && !priorSharedResources.isEmpty()){
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
                    "Found %d prior versions of the shared resource to copy files from: %s",
                    priorSharedResources.size(),
                    _sharedResourceId);

            boolean wasFileCopied = false;
            for(SharedResource priorSharedResource : priorSharedResources) {
                // The blocker keeps the prior version from being purged while its files are read.
                // The finally block releases it even when the version is skipped by continue or
                // the copy throws.
                _purgeManager.registerPurgeBlocker(priorSharedResource, this, false);
                try {
                    // A prior version without its JSON part has no manifest to match against, so
                    // it is skipped.
                    if(!priorSharedResource.isDownloaded(SharedResource.DownloadPart.JSON)){
                        continue;
                    }
                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Prior shared resource version %s has something downloaded. Checking for files to copy to new version. %s", priorSharedResource.getLocalStorageId(), _sharedResource.getLocalStorageId());
                    ManifestJsonDescriptor priorDescriptor = priorSharedResource.getManifestJson();
                    // When the prior version's manifest is not held in memory, it is parsed from
                    // manifest.json in that version's root.
                    if (priorDescriptor == null) {
                        final String basePath = priorSharedResource.getRoot().getAbsolutePath();
                        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse of old version of shared resource \"%s\" at path \"%s\"", priorSharedResource.getId(), basePath);
                        final File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");

                        final InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
                        priorDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
                    }

                    // Keyed by md5, so files are matched by content rather than by path; if two
                    // prior entries share an md5, only the later one stays in the map.
                    final HashMap<String, Resource> priorResourceMap = new HashMap<String, Resource> ();
                    for (Resource priorResource : priorDescriptor.resources.values()) {
                        priorResourceMap.put(priorResource.md5, priorResource);
                    }

                    // Uses the same trim rule as the destination, but with the prior version's own
                    // href, whose length can differ.
                    final int hrefSourceFrontTrim = priorSharedResource.getManifestJsonHref().length() - 1;

                    // The |= keeps the flag true once any version has copied a file, so the size
                    // update below runs at most once, after the loop.
                    wasFileCopied |= _fileUtils.copyMatchingResourcesBetweenPurgeables(
                            priorSharedResource,
                            priorResourceMap,
                            hrefSourceFrontTrim,
                            _sharedResource,
                            resources,
                            hrefDestinationFrontTrim
                    );
                }
                catch(Exception e) {
                    // A failure with one prior version is logged and the loop moves on to the
                    // next; the new download still proceeds.
                    DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to copy files from shared resource \"%s\"", priorSharedResource.getId());
                }
                finally {
                    _purgeManager.unregisterPurgeBlocker(priorSharedResource, this, false, false);
                }
            }
            if(wasFileCopied){
                // Copied files change what is stored, so the purge manager is asked to update the
                // recorded size of this shared resource.
                _purgeManager.updatePurgeableSize(_sharedResource);
            }
        }
        else{
            DpsLog.d(
                    DpsLogCategory.SHARED_RESOURCE,
                    "Couldn't find any prior versions of the shared resource to copy files from: %s",
                    _sharedResourceId
            );
        }

        // The PriorityQueue hands resources out in Resource's natural ordering, smallest first by
        // compareTo, so Resource must be Comparable.
        final PriorityQueue<Resource> prioritizedResources = new PriorityQueue<Resource>(resources);

        Resource resource = prioritizedResources.poll();

        while(resource != null){

            // The delivery URL is built from the full href, while the local source path uses the
            // trimmed href.
            final String sharedResourceUrl = _settingsService.createDeliveryUrl(resource.href);
            final String source = resource.href.substring(hrefDestinationFrontTrim);

            // The entry is recorded before its download starts, so getOperationProgress can find
            // it for this task.
            _validResources.put(source, resource);

            prepareAndStartDownload(
                    sharedResourceUrl,
                    _sharedResource.getTempRoot(),
                    _sharedResource.getRoot(),
                    source,
                    resource.md5,
                    true,
                    _sharedResource,
                    null,
                    false
            );

            resource = prioritizedResources.poll();
        }
    }

    @Override
    protected boolean shouldDownload(String source) {
        // No source is filtered out at this level.
        return true;
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Cancelling download for shared resource: %s", _sharedResourceId);
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Pausing download for shared resource: %s", _sharedResourceId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Resuming download for shared resource: %s", _sharedResourceId);
        return super.resume();
    }

    @Override
    protected void onOperationSuccess() {

        // Only the JSON_RESOURCES part is marked here; the JSON part is marked by
        // SharedResourceJsonDownloadOperation.
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON_RESOURCES);
        try {
            _sharedResource.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to persist resources download flag for shared resource: %s",_sharedResourceId);
        }

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful download for shared resource: %s", _sharedResourceId);
    }

    @Override
    protected void onOperationFailure() {
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed download for shared resource: %s", _sharedResourceId);
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File,DpsDownloadTask> pendingDownloads) {

        // Sums the manifest length of each pending task that maps to a known source; pending
        // resources of length 100 and 250 give a maximum of 350. A task with no entry in
        // _taskToSourceMap adds nothing and is not logged, while a source missing from
        // _validResources is logged and skipped.
        int maxProgress = 0;
        for(DpsDownloadTask task : pendingDownloads.values()){
            final String source = _taskToSourceMap.get(task);
            if(source != null) {
                final Resource resource = _validResources.get(source);
                if(resource != null){
                    maxProgress += resource.length;
                }
                else{
                    DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s", source);
                }
            }
        }

        return new FileListDownloadProgress(maxProgress);
    }

    @Override
    public String getThreadDescription() {
        // The shared resource id serves as this operation's thread description.
        return _sharedResourceId;
    }
}
