/*
 * Downloads and parses one dynamic content item in three ordered steps: fetch its manifest XML,
 * parse that manifest, then download and parse the content's assets. Each step checks the
 * content's own state first and skips work already done, so a rerun on a partly processed item
 * resumes where it stopped. A prefetch runs only the two manifest steps, because the third step
 * returns false whenever _isPrefetch is set. Every submitted operation comes from the supplied
 * factory and is started before it is returned. Cancel, pause and resume log the content's class
 * and id, then delegate unchanged.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationList;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;

import java.io.IOException;

/**
 * An operation list that downloads and parses a dynamic content item
 *
 */
public class DynamicContentDownloadAndParseOperationList extends OperationList {
    private final CollectionElement _collectionElement;
    private final DynamicContent _dynamicContent;
    private final String _dynamicCardClass;
    private final String _dynamicContentId;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    private final boolean _isPrefetch;
    private final OperationFactory _operationFactory;

    /**
     * Constructor.
     *
     * @param dynamicContent the {@link DynamicContent} instance to download
     * @param collectionElement a collection item that contains the dynamic content instance
     * @param progressListener the listener registered for progress updates
     * @param operationFactory the Dagger-provided instance of operation factory
     */
    public DynamicContentDownloadAndParseOperationList(
            DynamicContent dynamicContent,
            CollectionElement collectionElement,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener,
            boolean isPrefetch,
            OperationFactory operationFactory) {
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        // The class name and id are captured at construction; the log calls in cancel, pause and
        // resume use them.
        _dynamicCardClass = dynamicContent.getClass().getSimpleName();
        _dynamicContentId = dynamicContent.getId();
        _progressListener = progressListener;
        _isPrefetch = isPrefetch;
        _operationFactory = operationFactory;
    }

    @Override
    protected OperationListItem[] getItems() {
        OperationListItem manifestDownload = new OperationListItem() {
            /**
             * We may skip manifest downloads if we've already downloaded it for this DC.
             */
            @Override
            public boolean needsToPerformOperation() {
                // Uses the per-part download flag, so a manifest already on disk is not fetched
                // again.
                return !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML);
            }

            @Override
            public Operation<OperationProgress> submitOperation()
                    throws IOException, Operation.DoubleStartException {
                // Both this step and the asset step call _collectionElement.getCollection(), so a
                // null collection element fails at submission.
                Operation operation =
                        _operationFactory.createManifestXmlDownload(
                                _dynamicContent,
                                _collectionElement.getCollection());

                operation.start();
                return operation;
            }
        };

        OperationListItem manifestParse = new OperationListItem() {

            /**
             * We may skip manifest parse if we've already parsed it for this DC.
             */
            @Override
            public boolean needsToPerformOperation() {
                // Needed only when no manifest is held yet and the content is not a legacy Folio
                // article. For example, an Article with isLegacyFolioFormat() true returns false
                // even while getManifest() is null, so no parse is attempted.
                return _dynamicContent.getManifest() == null &&
                    // Skip for legacy Folio article
                    (!(_dynamicContent instanceof Article) || !((Article) _dynamicContent).isLegacyFolioFormat());
            }

            @Override
            public Operation<OperationProgress> submitOperation()
                    throws Operation.DoubleStartException {
                Operation operation = _operationFactory.createManifestXmlParse(_dynamicContent);
                operation.start();
                return operation;
            }
        };


        OperationListItem articleDownloadAndParse = new OperationListItem() {

            /**
             * We can skip this step if the content is downloaded and parsed for this DC
             * and specifically not needed when we are only prefetching this DC
             */
            @Override
            public boolean needsToPerformOperation() {
                // A prefetch always returns false here. Otherwise the step runs when the
                // pre-downloaded assets part is missing or the content is unparsed; for example,
                // downloaded but unparsed content runs it again.
                return !_isPrefetch && (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS)
                                        || !_dynamicContent.isParsed());
            }

            @Override
            public Operation<OperationProgress> submitOperation()
                    throws IOException, Operation.DoubleStartException {
                // The progress listener is handed only to this step, so the two manifest steps
                // report no progress through it.
                Operation operation =
                        _operationFactory.createDynamicContentDownloadAndParse(
                                _dynamicContent,
                                _collectionElement.getCollection(),
                                _progressListener);
                operation.start();
                return operation;
            }
        };

        return new OperationListItem[]{
                manifestDownload,
                manifestParse,
                articleDownloadAndParse
        };
    }

    @Override
    public boolean cancel() {
        // Only a verbose log is added; the result of the base cancel is returned as is, and pause
        // and resume follow the same pattern.
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD,
                "Cancelling download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD,
                "Pausing download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD,
                "Resuming download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
        return super.resume();
    }

    @Override
    public String getThreadDescription() {
        return _dynamicContent.getId();
    }
}
