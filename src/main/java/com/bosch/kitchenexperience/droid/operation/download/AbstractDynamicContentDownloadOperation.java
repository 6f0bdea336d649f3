/*
 * Downloads the files listed in a dynamic content's manifest, in a temporary folder under the
 * content's temp root that the superclass moves into its real root. The constructor captures the
 * content, its parent collection, the manifest's resource map and the delivery URL for the
 * manifest. That map drives two things: shouldDownload accepts only sources it lists, and
 * getOperationProgress sums their byte lengths into the maximum progress. Subclasses start each
 * file through the prepareAndStartDownload overloads, which resolve every source against the
 * manifest URL.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadManager;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadTask;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.Purgeable;
import com.bosch.kitchenexperience.droid.model.vo.DynamicContentManifestDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.Resource;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadProgress;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class to handle the download of DynamicContent.
 * Downloads the files listed in the dynamic content's manifest.
 */
public abstract class AbstractDynamicContentDownloadOperation extends FileListDownloadOperation {

    protected final String _dynamicContentId;
    protected final String _dynamicContentClass;
    protected final DynamicContent _dynamicContent;
    protected final Collection _parentCollection;
    /**
     * Maps a manifest source to its resource entry; null when the content has no manifest, which
     * makes shouldDownload accept every source.
     */
    protected final Map<String, Resource> _validResources;
    private final boolean _isLegacyArticle;
    private final String _manifestDownloadUrl;

    /**
     * Creates a new DynamicContentDownloadOperation to download files for the
     * given {@link DynamicContent}
     *
     * @param dynamicContent    The dynamic content to download
     * @param parentCollection  The parent collection of the dynamic content
     * @param listener          Listener to monitor download completion
     */
    public AbstractDynamicContentDownloadOperation( DynamicContent dynamicContent, Collection parentCollection
            , DownloadTaskProgressListener listener, DpsDownloadManager downloadManager, ThreadUtils threadUtils
            , BackgroundExecutor executor, SettingsService settingsService, boolean isStateChangingOperation)
                    throws IOException {
        super( isStateChangingOperation, dynamicContent.getTempRoot(), dynamicContent.getRoot()
               , listener, downloadManager, threadUtils, executor, settingsService);
        _dynamicContent = dynamicContent;
        _dynamicContentId = dynamicContent.getId();
        _dynamicContentClass = dynamicContent.getClass().getSimpleName();
        _parentCollection = parentCollection;
        DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
        _validResources = manifest == null ? null : manifest.resources;
        // Base URL handed to the superclass for every download, so relative sources in the
        // manifest resolve against the manifest's delivery location.
        _manifestDownloadUrl = _settingsService.createDeliveryUrl( _dynamicContent.getManifestHref() );
        // Only Article instances can be legacy; any other content type is never legacy, so it
        // always gets a progress object.
        _isLegacyArticle = dynamicContent instanceof Article && ((Article)_dynamicContent).isLegacyFolioFormat();
    }

    @Override
    protected Purgeable getPurgeable() {
        return _dynamicContent;
    }

    @Override
    protected OperationProgress getOperationProgress( HashMap<File, DpsDownloadTask> pendingDownloads ) {
        // Legacy folio articles get no progress object, so the caller has no maximum to report
        // against for them.
        if( _isLegacyArticle ) {
            return null;
        }
        else {
            // Sums the manifest length of each pending task's source. For example, two tasks whose
            // sources list 1000 and 250 bytes give a maximum of 1250. A task with no mapped source
            // is skipped, and a source missing from the manifest adds 0 and logs a warning, so the
            // maximum can fall below the real total.
            int maxProgress = 0;
            for( DpsDownloadTask task : pendingDownloads.values() ) {
                final String source = _taskToSourceMap.get( task );
                if( source != null ) {
                    Resource resource = _validResources.get( source );
                    if( resource != null ){
                        maxProgress += resource.length;
                    }
                    else {
                        DpsLog.w( DpsLogCategory.CONTENT_DOWNLOAD, "Failed to find a matching resource in" +
                                " the manifest resource list. This resource will not contribute to maximum download" +
                                " progress. %s", source );
                    }
                }
            }

            return new FileListDownloadProgress( maxProgress );
        }
    }

    @Override
    public String getThreadDescription() {
        return _dynamicContent.getId();
    }

    @Override
    protected boolean shouldDownload( final String source ) {
        // With no manifest nothing is filtered; otherwise a source is downloaded only if it is a
        // key in the manifest map.
        return _validResources == null || _validResources.containsKey( source );
    }

    /**
     * Unpacks a manifest resource into its href and md5. A null resource returns null and starts
     * nothing, so callers can pass optional resources directly.
     */
    protected final DpsDownloadTask prepareAndStartDownload( Resource resource, boolean start
            , boolean isThumbnailDownload ) throws IOException {
        return resource == null ? null :
                prepareAndStartDownload( resource.href, resource.md5, start, isThumbnailDownload );
    }

    /**
     * Delegates to the superclass overload with the manifest URL, this content and its parent
     * collection. A null source returns null without starting a download.
     */
    protected final DpsDownloadTask prepareAndStartDownload( String source, String md5
            , boolean start, boolean isThumbnailDownload ) throws IOException{
        return source == null ? null :
                prepareAndStartDownload( _manifestDownloadUrl, source, md5, start
                        , _dynamicContent, _parentCollection, isThumbnailDownload );
    }
}
