/*
 * Prepares one dynamic content item for display in two ordered steps. The first refreshes the
 * content through an update operation list when it is still a shell, or when it is an Article the
 * view utilities say needs updating. The second submits the download-and-parse bucket when any
 * content or shared-resource state is missing or stale. A prefetch of content the user is not
 * entitled to skips the second step, but the update step can still run. Both steps build their
 * operations with the injected factory and start them before returning.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.DynamicContentSharedResource;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationList;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;

import java.io.FileNotFoundException;
import java.util.List;

import javax.inject.Inject;

/**
 * OperationList to update DynamicContent instance, and
 * launch DynamicContent download and parsing
 *
 */
public class DynamicContentUpdateAndDownloadOperationList extends OperationList {
    private final Collection _collection;
    private final CollectionElement _collectionElement;
    private final DynamicContent _dynamicContent;
    private final boolean _isPrefetch;

    /**
     * Filled by field injection; both steps dereference these, so the list must be injected before
     * it runs.
     */
    @Inject OperationFactory _operationFactory;
    @Inject ArticleViewUtils _articleViewUtils;

    /**
     * Constructor.
     *
     * @param collection the collection view for the content
     * @param collectionElement the element that contains the dynamic content for this view
     * @param dynamicContent the dynamic content for this view
     * @param isPrefetch whether this operation should be bounded by entitlement
     */
    public DynamicContentUpdateAndDownloadOperationList(
            Collection collection, CollectionElement collectionElement, DynamicContent dynamicContent, boolean isPrefetch) {
        _collection = collection;
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationListItem[] getItems() {
        OperationListItem update = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Any shell runs the update; a non-shell runs it only if it is an Article and
                // needsUpdateOperation returns true, so other non-shell types are never updated
                // here.
                return _dynamicContent.isShell() || (_dynamicContent instanceof Article
                        && _articleViewUtils.needsUpdateOperation((Article) _dynamicContent, _collection));
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                Operation op = _operationFactory.createDynamicContentUpdateOperationList(_dynamicContent, _collection);
                op.start();
                return op;
            }
        };

        OperationListItem downloadAndParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // The entitlement check comes first, so an unentitled prefetch never downloads,
                // even when nothing is installed.
                if (_isPrefetch && !_dynamicContent.isEntitled()) {
                    return false;
                }

                if (!_dynamicContent.isInstalled() || !_dynamicContent.isParsed()) {
                    return true;
                }

                // Reached only when the content is installed and parsed; the step still runs if
                // any shared resource wants an auto-update or its current version is not
                // installed.
                List<DynamicContentSharedResource> contentSharedResources = _dynamicContent.getSharedResources();

                for (DynamicContentSharedResource contentSharedResource : contentSharedResources) {
                    // Example: installed, parsed content with two shared resources, one of whose
                    // current versions is not installed, returns true on that resource; if both
                    // are installed and neither wants an auto-update, the loop ends and the step
                    // is skipped.
                    if (contentSharedResource.getSharedResource().shouldTryAutoUpdate() ||
                        ! contentSharedResource.getSharedResource().getCurrent().isInstalled()) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                // The prefetch flag is passed on, so the bucket's own skip rules for prefetching
                // apply as well.
                Operation op = _operationFactory.createDynamicContentDownloadAndParseOperationBucket(_dynamicContent, _collectionElement, _isPrefetch);
                op.start();
                return op;
            }
        };

        return new OperationListItem[] {
                update,
                downloadAndParse
        };
    }

}
