package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.articlemodel.Asset;
import com.bosch.kitchenexperience.droid.articlemodel.AudioOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.ButtonOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.HyperlinkOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.ImageOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.ImagePanOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.ImageSequenceOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.MultiStateOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.articlemodel.ScrollableFrameOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.VideoOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.parser.ArticleReaderException;
import com.bosch.kitchenexperience.droid.articlemodel.parser.ArticleXmlReader;
import com.bosch.kitchenexperience.droid.articlemodel.parser.FolioXmlReader;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadManager;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadTask;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadTaskStatus;
import com.bosch.kitchenexperience.droid.logging.LoggingService;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.Tile;
import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.DynamicContentManifestDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.Resource;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.FontUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * Operation used to download and parse {@link DynamicContent}s. Behavior is different for download and parse, depending on whether the
 * DynamicContent is an {@link Article} or {@link DynamicBanner}.
 */
public class DynamicContentDownloadAndParseOperation extends AbstractDynamicContentDownloadOperation {

    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ArticleXmlReader _articleXmlReader;
    private final FolioXmlReader _folioXmlReader;
    private final boolean _isJupiterHtmlArticle;
    @Inject BackgroundExecutor _executor;
    @Inject LoggingService _loggingService;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject FontUtils _fontUtils;

    private final HashMap<String, Resource> _resources = new HashMap<String, Resource>();
    private DpsDownloadTask _articleXmlDownloadTask = null;
    private DpsDownloadTask _overlaysXmlDownloadTask = null;
    private volatile CountDownLatch _articleAndOverlaysXmlParseLatch = null;
    private volatile Exception _articleAndOverlaysXmlParseException = null;
    private volatile ArticleDescriptor _parsedDescriptor = null;

    /**
     * Construct the DownloadOperation
     * @param dynamicContent DynamicContent to be downloaded and parsed
     * @param parentCollection parent Collection to which the DynamicContent belongs
     * @param downloadTaskProgressListener Progress Listener to broadcast download progress
     * @param downloadManager download manager to perform the downloads
     * @param threadUtils Thread Utility for performing thread operations
     * @param settingsService Service to read download settings, such as maximum concurrent DownloadTasks
     * @throws IOException
     */
    public DynamicContentDownloadAndParseOperation(DynamicContent dynamicContent,
    											   Collection parentCollection,
                                                   FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener,
                                                   DpsDownloadManager downloadManager,
                                                   ThreadUtils threadUtils,
    											   SettingsService settingsService,
                                                   FileUtils fileUtils,
                                                   StreamFactory streamFactory,
                                                   ArticleXmlReader articleXmlReader,
                                                   FolioXmlReader folioXmlReader,
                                                   ArticleViewUtils articleViewUtils)
            throws IOException
    {
        // The null argument and the true flag are fixed for this subclass; every instance passes
        // the same values to the base operation.
        super(dynamicContent, parentCollection, downloadTaskProgressListener, downloadManager, threadUtils, null, settingsService, true);
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _articleXmlReader = articleXmlReader;
        _folioXmlReader = folioXmlReader;
        // This is computed once at construction. A Jupiter HTML article skips the early article
        // and overlays XML downloads further down.
        _isJupiterHtmlArticle = articleViewUtils.isJupiterHtmlArticle(_dynamicContent);
    }

    /* (non-Javadoc)
     * @see com.bosch.kitchenexperience.droid.operation.download.AbstractDynamicContentDownloadOperation#startDownloads()
     */
    @Override
    protected void startDownloads() throws IOException {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Initializing full download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);
        // check if the pre-downloaded assets are already there
        if (_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS)) {
            // if everything is downloaded, just parse the article/banner
            parseArticleAndOverlaysXmlIfNecessary();
        } else {
            // get the resource list from the manifest
            DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
            // This is the manifest's live value view. The PriorityQueue below copies it, so
            // removing entries from the queue leaves the manifest unchanged.
            java.util.Collection<Resource> resourceCollection = manifest.resources.values();
            if (resourceCollection != null) {
                // we want to make sure the article and overlays xml files are the first files downloaded, so we handle them outside the loop
                // this will speed up the time it takes until the article and overlays xml can be parsed
                PriorityQueue<Resource> prioritizedResources = new PriorityQueue<Resource>(resourceCollection);

                // For a Jupiter HTML article both XML tasks stay null, which lets the parse check
                // pass without waiting on either file.
                if (!_isJupiterHtmlArticle) {
                    // The overlays XML is taken out of the queue and started first, so parsing can
                    // begin before the bulk assets finish.
                    Resource overlaysXmlResource = manifest.resources.get(manifest.overlaysHRef);
                    if (overlaysXmlResource != null) {
                        prioritizedResources.remove(overlaysXmlResource);
                        _overlaysXmlDownloadTask = prepareAndStartDownload(overlaysXmlResource, true, false);
                    }

                    // The article XML is handled like the overlays file. If the href is missing
                    // from the map, it is simply downloaded with the rest.
                    Resource articleXmlResource = manifest.resources.get(manifest.indexHRef);
                    if (articleXmlResource != null) {
                        prioritizedResources.remove(articleXmlResource);
                        _articleXmlDownloadTask = prepareAndStartDownload(articleXmlResource, true, false);
                    }
                }

                // trigger the parse now if the article and overlay xml files are already available
                parseArticleAndOverlaysXmlIfNecessary();

                // now the other downloads are started
                for (Resource resource = prioritizedResources.poll(); resource != null; resource = prioritizedResources.poll()) {
                    // The remaining resources come out in the PriorityQueue's natural order, which
                    // is Resource's compareTo, after both XML files were started.
                    prepareAndStartDownload(resource, true, false);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.bosch.kitchenexperience.droid.operation.download.AbstractDynamicContentDownloadOperation#doWork()
     */
    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Beginning download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);
        // Call downloads and wait for completion of the operation.
        super.doWork();

        // We don't want to override a failed state, so only wait for completion
        // if we're still active or just finished a download, which may not
        // have triggered article parsing due to a non-succeeded downloadTaskStatus.
        switch (getState()) {
            // ACTIVE and COMPLETED fall through together. Any other state, such as failed or
            // cancelled, is left unchanged and no parse result is applied.
            case ACTIVE:
            case COMPLETED:
                // if an article xml parse was started, wait for it to finish
                if (_articleAndOverlaysXmlParseLatch != null) {
                    // This blocks the worker thread until the background parse runnable counts
                    // down, which it does even when parsing throws.
                    _articleAndOverlaysXmlParseLatch.await();

                    // If threw an exception with its parse, call setState(OperationState.FAILED, ex) to fail with the parse exception
                    if (_articleAndOverlaysXmlParseException != null) {
                        // A parse exception turns an otherwise successful download into a failure.
                        setState(OperationState.FAILED, _articleAndOverlaysXmlParseException);
                    } else if (!_dynamicContent.isParsed()) {
                        // A null descriptor means the parse returned early, as HTML index types
                        // do. In that case an Article is only marked as handled.
                        if(_parsedDescriptor != null){
                            // Successfully parsed
                            _dynamicContent.updateWith(_key, this, _parsedDescriptor,false);
                        } else {
                            // Nothing was parsed, only mark the xml as handled
                            if (_dynamicContent instanceof Article) {
                                      ((Article)_dynamicContent).setArticleAndOverlaysXmlParsed(_key, this, true);
                            }
                        }
                    }
                }
                // The latch stays null when an XML download did not succeed, so no parse result is
                // applied.
                break;

            default:
                break;
        }

    }

    /* (non-Javadoc)
     * @see com.bosch.kitchenexperience.droid.operation.download.AbstractDynamicContentDownloadOperation#cancel()
     */
    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
    	return super.cancel();
    }

    /* (non-Javadoc)
     * @see com.bosch.kitchenexperience.droid.operation.download.AbstractDynamicContentDownloadOperation#pause()
     */
    @Override
    public boolean pause() {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Pausing download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
        return super.pause();
    }

    /* (non-Javadoc)
     * @see com.bosch.kitchenexperience.droid.operation.download.AbstractDynamicContentDownloadOperation#resume()
     */
    @Override
    public boolean resume() {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Resuming download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
        return super.resume();
    }

    /* (non-Javadoc)
     * @see com.bosch.kitchenexperience.droid.operation.download.AbstractDynamicContentDownloadOperation#onOperationSuccess()
     */
    @Override
    protected void onOperationSuccess() throws Throwable {

        // mark the download as successful with everything downloaded, not just PRE_DOWNLOADED_ASSETS
        if (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS, DynamicContent.DownloadPart.ARTICLE_AND_OVERLAYS_XML)) {
            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS, DynamicContent.DownloadPart.ARTICLE_AND_OVERLAYS_XML);
            _dynamicContent.persist();
        }
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Successful download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);
    }

    /* (non-Javadoc)
     * @see com.bosch.kitchenexperience.droid.operation.download.AbstractDynamicContentDownloadOperation#onOperationFailure()
     */
    @Override
    protected void onOperationFailure() {
        final String errorMessage = "Failed download and parse for " + _dynamicContentClass + ": " + _dynamicContentId;
        DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, errorMessage);
        if (_dynamicContent instanceof Article) {
            _loggingService.createLogBuilder()
            .setEntityId(_dynamicContentId)
            .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
            .setMessage(errorMessage)
            .send();
        }
        else if (_dynamicContent instanceof DynamicBanner) {
            _loggingService.createLogBuilder()
            .setEntityId(_dynamicContentId)
            .setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError)
            .setMessage(errorMessage)
            .send();
        }
        else {
            // This falls through to a local error log only, and no client event is sent for
            // unknown content types.
            DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
        }
    }

    /**
     * Returns the id of the DynamicContent which the operation will affect.
     * @return the id of the DynamicContent handled by this Operation
     */
    @Override
    public String getThreadDescription() {
    	return _dynamicContentId;
    }

    /**
     * This method performs some logic to check if an article xml file and overlays xml file need to be
     * parsed, and initiates the parse if necessary
     */
    private void parseArticleAndOverlaysXmlIfNecessary() {
        // The parsed check is made outside the lock, and the latch check is repeated inside the
        // lock. Together they keep a second parse from being scheduled when startDownloads and the
        // download callbacks race.
        if(!_dynamicContent.isParsed()) {

            synchronized (this) {
                if(_articleAndOverlaysXmlParseLatch == null) { // Checks that we haven't already triggered a parse.
                    // A null task means that file was never queued by this operation, either
                    // because it was already present or because it is absent from the manifest. It
                    // therefore counts as ready.
                    if ((_articleXmlDownloadTask == null || _articleXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED)         // if we download it then it must have succeeded
                     && (_overlaysXmlDownloadTask == null || _overlaysXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED)) {     // if we download it then it must have succeeded

                        // The latch is assigned before the runnable is submitted. This lets doWork
                        // see a non-null latch as soon as a parse is pending.
                        _articleAndOverlaysXmlParseLatch = new CountDownLatch(1);
                        _executor.execute(_articleAndOverlaysXmlParseRunnable);
                    }
                }
            }
        }
    }

    /**
     * Exceptions are caught here so that a failed parse surfaces through doWork instead of being
     * lost on the executor thread.
     */
    private final Runnable _articleAndOverlaysXmlParseRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                parseArticleAndOverlaysXml();
            } catch (Exception e) {
                _articleAndOverlaysXmlParseException = e;
            } finally {
                // The countDown sits in finally so that doWork's await cannot hang, whether the
                // parse succeeds or fails.
                _articleAndOverlaysXmlParseLatch.countDown();
            }
        }
    };

    /**
     * This method parses the article xml file and overlays xml file
     * @throws ArticleReaderException
     * @throws FileNotFoundException
     */
    private void parseArticleAndOverlaysXml() throws Exception {

        DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();

        // isParsed is checked again here, because the content may have been parsed after the
        // runnable was scheduled.
        if(!_dynamicContent.isParsed()) {

            // Support for Folio Legacy format
            if (_dynamicContent instanceof Article && ((Article)_dynamicContent).isLegacyFolioFormat()) {
                parseLegacyFolioFormat();
            }
            // HTML formats are not parsed
            else if (manifest != null && manifest.isHtmlIndexType()) {
                 // Here _parsedDescriptor stays null, and doWork treats that as nothing parsed.
                 return;

            }

            // Support for Jupiter Format
            else {
                try{
                    parseJupiterArticleFormat();
                } catch (Exception e) {
                    if (_dynamicContent instanceof Article) {
                        _loggingService.createLogBuilder()
                        .setEntityId(_dynamicContentId)
                        .setClientEvent(LoggingService.ClientEvent.ArticleParseError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
                        .setMessage("Error parsing Article or Overlay xml file")
                        .send();
                        }
                    else if (_dynamicContent instanceof DynamicBanner) {
                        _loggingService.createLogBuilder()
                        .setEntityId(_dynamicContentId)
                        .setClientEvent(LoggingService.ClientEvent.DynamicBannerParseError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
                        .setMessage("Error parsing DynamicBanner or Overlay xml file")
                        .send();
                    }
                    else{
                        DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));                    }
                    // The exception is rethrown after reporting it, so the runnable records it and
                    // the operation fails.
                    throw e;
                }
            }
        }
    }

    /**
     * Only completion of the two XML tasks can unblock the parse. Other task successes are ignored
     * here.
     */
    @Override
    protected void onDownloadTaskSuccess(DpsDownloadTask dpsDownloadTask) {

        // If this is the article xml or overlays xml, trigger xml parsing if they both succeeded
        if (dpsDownloadTask == _articleXmlDownloadTask || dpsDownloadTask == _overlaysXmlDownloadTask) {
            parseArticleAndOverlaysXmlIfNecessary();
        }
    }

    /**
     * Parses the assets in the article from the Jupiter Article Format
     * @throws Exception
     */
    private void parseJupiterArticleFormat() throws Exception {

        File root = _dynamicContent.getRoot();
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning jupiter format article parse for article %s at path %s", _dynamicContentId, root);

        DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();

        // Parse articleXml file
        File articleXmlFile = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.indexHRef);
        InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);

        // Parse overlays file if it was provided
        InputStream isOverlayXml = null;
        // A manifest without overlaysHRef gives a null stream, and the reader receives null for
        // the overlays.
        File overlaysXmlFile = manifest.overlaysHRef == null ? null : _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.overlaysHRef);
        if (overlaysXmlFile != null) {
            isOverlayXml = _streamFactory.createFileInputStream(overlaysXmlFile);
        }

        // The cast assumes an Article, so a DynamicBanner taking this path would throw
        // ClassCastException here.
        ArticleDescriptor articleDescriptor = _articleXmlReader.readArticleXml((Article)_dynamicContent, isArticleXml, isOverlayXml, root, false);

         // We annotate our data model manifest with a few other things
        _resources.putAll(manifest.resources);
        removeManifestAssetsFromResourceSet(articleDescriptor);
        // What remains becomes sharedResources. For example, if 10 manifest resources exist and 7
        // are referenced by tiles or overlays, 3 are shared.
        manifest.sharedResources = _resources.values().toArray(new Resource[_resources.size()]);
        articleDescriptor.isParsed = true;
        _parsedDescriptor = articleDescriptor;

        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed jupiter format article parse for article %s at path %s", _dynamicContentId, root);
    }

    /**
     * The Article and overlays are parsed from the Legacy Article Format
     * @throws FileNotFoundException
     * @throws ArticleReaderException
     */
    private void parseLegacyFolioFormat() throws FileNotFoundException, ArticleReaderException {

        File root = _dynamicContent.getRoot();
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning legacy format article parse for article %s at path %s", _dynamicContentId, root);

        // Parse the Article file
        String articleFilePath = root.getAbsolutePath() + File.separatorChar + "Folio.xml";
        File articleXmlFile = _fileUtils.createFile(articleFilePath);

        InputStream isArticleXml =_streamFactory.createFileInputStream(articleXmlFile);
        ArticleDescriptor parsedArticleDesc = _folioXmlReader.readArticleFolioXml(isArticleXml, root, false);

        // Mark the article as parsed
        parsedArticleDesc.isParsed = true;
        // Legacy parsing does not update sharedResources.
        _parsedDescriptor = parsedArticleDesc;
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed legacy format article parse for article %s at path %s", _dynamicContentId, root);
    }

    /**
     * Removes parsed assets from the _resources collection. Any remaining assets are then added to the manifests sharedResource collection,
     * and are considered as generic assets that anyone can use.
     * @param parsedArticleDesc the parsed descriptor whose assets are removed
     */
    private void removeManifestAssetsFromResourceSet(ArticleDescriptor parsedArticleDesc) {

        // remove the thumbnail and image browser content
        if (parsedArticleDesc.tiles != null) {
            for(Tile tile : parsedArticleDesc.tiles){
                removeAssetFromResourceSet(tile.browseThumbnail);
                removeAssetFromResourceSet(tile.content);
            }
        }

        // remove the overlays if we have any
        if (parsedArticleDesc.overlays != null) {
            for (Overlay overlay : parsedArticleDesc.overlays) {
                removeOverlaySourcesFromResourceSet(overlay);
            }
        }
    }

    /**
     * Iterates the Overlay Type and removes every asset associated to the overlay from the Resources Collection.
     * Any remaining assets are then added to the Sharedresource collection.
     * @param overlay Overlay to parse, extract assets, and remove the assets and overlay
     */
    private void removeOverlaySourcesFromResourceSet(Overlay overlay) {
        if (overlay instanceof ImageOverlay) {
            removeAssetFromResourceSet(((ImageOverlay) overlay).thumbnail);
            removeAssetFromResourceSet(((ImageOverlay) overlay).asset);
        }
        else if (overlay instanceof HyperlinkOverlay) {
            removeSourceFromResourceSet(((HyperlinkOverlay) overlay).downStateAssetSource);
            removeSourceFromResourceSet(((HyperlinkOverlay) overlay).upStateAssetSource);
        }
        else if (overlay instanceof MultiStateOverlay) {
            // MultiStateOverlay and ScrollableFrameOverlay recurse into their children, so nested
            // overlays of any depth release their assets.
            for (MultiStateOverlay.State state : ((MultiStateOverlay) overlay).states.values()) {
                for (Overlay msoChild : state.children) {
                    removeOverlaySourcesFromResourceSet(msoChild);
                }
            }
        }
        else if (overlay instanceof ButtonOverlay) {
            removeAssetFromResourceSet(((ButtonOverlay) overlay).downAsset);
            removeAssetFromResourceSet(((ButtonOverlay) overlay).normalAsset);
            removeAssetFromResourceSet(((ButtonOverlay) overlay).selectedAsset);
        }
        else if (overlay instanceof ScrollableFrameOverlay) {
            for (Overlay scrollChild : ((ScrollableFrameOverlay) overlay).children) {
                removeOverlaySourcesFromResourceSet(scrollChild);
            }
        }
        else if (overlay instanceof VideoOverlay)  {
            removeSourceFromResourceSet(((VideoOverlay) overlay).source);
        }
        else if (overlay instanceof ImageSequenceOverlay) {
            removeAssetListFromResourceSet(((ImageSequenceOverlay) overlay).assets);
        }
        else if (overlay instanceof ImagePanOverlay) {
            removeAssetFromResourceSet(((ImagePanOverlay) overlay).asset);
        }
        else if (overlay instanceof AudioOverlay) {
            removeSourceFromResourceSet(((AudioOverlay) overlay).source);
            removeAssetListFromResourceSet(((AudioOverlay) overlay).pauseAssets);
            removeAssetListFromResourceSet(((AudioOverlay) overlay).playAssets);
        }
    }

    private void removeAssetListFromResourceSet(List<Asset> assets) {
        if (assets != null) {
            for (Asset asset : assets) {
                removeSourceFromResourceSet(asset.source);
            }
        }
    }

    private void removeAssetFromResourceSet(Asset asset) {
        if (asset != null) {
            removeSourceFromResourceSet(asset.source);
        }
    }

    private void removeSourceFromResourceSet(String source) {
        if (source != null) {
            // Removal is by source path as the map key. A source that is missing or already
            // removed has no effect.
            _resources.remove(source);
        }
    }
}
