/*
 * Chains the three steps that bring a shared resource to a fully downloaded state: fetching its
 * manifest.json, parsing it, and downloading the files it lists. Each step checks state on the
 * SharedResource to decide whether it still needs to run; if it does, it gets the step's operation
 * from the SharedResource and resumes it. The array order follows the data flow: the parse reads
 * the file saved by the first step, and the final download reads the parsed manifest.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationList;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;

public class SharedResourceDownloadOperationList extends OperationList {

    /**
     * The collection and dynamic content are only passed on to the JSON download operation.
     */
    private final Collection _collection;
    private final DynamicContent _dynamicContent;
    private final SharedResource _sharedResource;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    public SharedResourceDownloadOperationList(
            final Collection collection,
            final DynamicContent dynamicContent,
            final SharedResource sharedResource,
            final FileListDownloadOperation.DownloadTaskProgressListener progressListener) {

        _collection = collection;
        _dynamicContent = dynamicContent;
        _sharedResource = sharedResource;
        _progressListener = progressListener;
    }

    @Override
    protected OperationListItem[] getItems() {

        final OperationListItem jsonDownload = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // Depends on the JSON flag that SharedResourceJsonDownloadOperation sets on
                // success.
                return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {

                // resume is called on the operation before it is returned to the list.
                final Operation op = _sharedResource.getOrCreateSharedResourceJsonDownloadOperation(
                                                                    _collection,
                                                                    _dynamicContent);
                op.resume();
                return op;
            }
        };

        final OperationListItem jsonParse = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // A null manifest means no parse result has been stored yet; once one is set, this
                // step is skipped.
                return _sharedResource.getManifestJson() == null;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                final Operation op = _sharedResource.getOrCreateSharedResourceJsonParseOperation();
                op.resume();
                return op;
            }
        };

        final OperationListItem primaryDownload = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // Depends on the JSON_RESOURCES flag that SharedResourceDownloadOperation sets on
                // success.
                return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON_RESOURCES);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                // Only this step receives the progress listener.
                final Operation op = _sharedResource.getOrCreateSharedResourceDownloadOperation(_progressListener);
                op.resume();
                return op;
            }
        };

        return new OperationListItem[] {jsonDownload, jsonParse, primaryDownload};
    }
}
