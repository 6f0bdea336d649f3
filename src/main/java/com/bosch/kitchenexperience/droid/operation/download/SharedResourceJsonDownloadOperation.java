/*
 * Downloads the manifest.json of one shared resource into its root, then marks the shared
 * resource's JSON part as downloaded and persists that flag. doWork builds the delivery URL from
 * the manifest href before running the superclass work. startDownloads then queues the single file
 * using that URL. No progress is reported: the listener is null, getOperationProgress returns null
 * and updateProgress does nothing.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadManager;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadTask;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.Purgeable;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

public class SharedResourceJsonDownloadOperation extends FileListDownloadOperation {

    private final Collection _collection;
    private final DynamicContent _dynamicContent;
    private final SharedResource _sharedResource;

    private final String _sharedResourceId;

    /**
     * Stays null until doWork sets it; startDownloads passes it as the download URL, so it must
     * only be read after doWork has run.
     */
    private String _sharedResourceJsonUrl = null;

    /**
     * Class constructor
     * @param collection The collection that contains this content
     * @param dynamicContent The content that contains this shared resource
     * @param sharedResource The shared resource to download
     * @param download The dps internal download manager
     * @param backgroundExecutor The DpsBackgroundExecutor implementation
     * @throws IOException If the specified resource's root directory does not exist and cannot be created
     */
    public SharedResourceJsonDownloadOperation(
            Collection collection,
            DynamicContent dynamicContent,
            SharedResource sharedResource,
            DpsDownloadManager download,
            ThreadUtils threadUtils,
            BackgroundExecutor backgroundExecutor,
            SettingsService settingsService)
            throws IOException {

        // The fourth argument is the progress listener, passed as null so nothing is notified of
        // progress.
        super(
            true,
            sharedResource.getTempRoot(),
            sharedResource.getRoot(),
            null,
            download,
            threadUtils,
            backgroundExecutor,
            settingsService);

        // The operation reports itself as neither cancelable nor pausable.
        _isCancelable = false;
        _isPausable = false;

        _collection = collection;
        _dynamicContent = dynamicContent;
        _sharedResource = sharedResource;
        _sharedResourceId = sharedResource.getId();
    }

    @Override
    protected Purgeable getPurgeable() {
        return _sharedResource;
    }

    @Override
    public void doWork() throws Throwable {
        // The URL is built when the work runs rather than in the constructor, using the settings
        // service at that time.
        _sharedResourceJsonUrl = _settingsService.createDeliveryUrl(_sharedResource.getManifestJsonHref());
        super.doWork();
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // No progress object is produced for this operation, and updateProgress below is empty to
        // match.
        return null;
    }

    @Override
    protected void updateProgress(OperationProgress progress) {

    }

    @Override
    protected boolean shouldDownload(String source) {
        return true;
    }

    @Override
    protected void startDownloads() throws Exception  {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning json download for shared resource: %s", _sharedResourceId);

        // Queues a single file saved as manifest.json, with a null md5, unlike the resource
        // downloads that pass each resource's md5.
        prepareAndStartDownload(
                _sharedResourceJsonUrl,
                _sharedResource.getTempRoot(),
                _sharedResource.getRoot(),
                "manifest.json",
                null,
                true,
                _dynamicContent,
                null,
                false
        );
    }

    @Override
    protected void onOperationSuccess() {

        // The operation list checks this JSON flag to skip the step, and
        // SharedResourceDownloadOperation checks it on prior versions before copying from them.
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON);
        try {
            _sharedResource.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to persist json download flag for shared resource: %s",_sharedResourceId);
        }

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful json download for shared resource: %s", _sharedResourceId);
    }

    @Override
    protected void onOperationFailure() {
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed json download for shared resource: %s", _sharedResourceId);
    }
}
