/*
 * The three stages communicate through instance fields rather than return values. The stage 1
 * check records the element name and whether the card is a shell Collection, and the stage 2 check
 * reads that flag. The stage 3 check chooses the visible child element, which its submitOperation
 * then reuses. These items therefore depend on being evaluated in array order, with each check
 * running before its own submit. After the list completes, triggerCompletion requests a
 * shared-resource update check for the collection the card belongs to.
 */
package com.bosch.kitchenexperience.droid.operation.prefetch;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Card;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.DynamicContentSharedResource;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationList;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.operation.OperationTaskType;
import com.bosch.kitchenexperience.droid.operation.exceptions.OperationException;
import com.bosch.kitchenexperience.droid.operation.update.CollectionSharedResourceUpdateCheckOperationCreator;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;

import java.io.FileNotFoundException;

/**
 * <pre>
 * Refresh and then prefetch the data or shallow content of a card.
 * Stage 1: Refresh element to find out its type (Collection, Article, Video, etc.).
 * Stage 2: If it is a shell Collection or a Collection that opens to content,
 *          then refresh offers so we have up to date shared resources.
 * Stage 3: If Collection, refresh and prefetch the visible card in the content collection.
 *          If Article, refresh and prefetch the Article.
 * </pre>
 */

public class PrefetchCardOperationList extends OperationList {
    private final Card _card;
    private final OperationFactory _operationFactory;

    // Remember some variables between stages
    private boolean _isShellCollection = false;
    private CollectionElement _visibleChildCollectionElement = null;
    private String _cardElementName = null;
    /**
     * The value of hashCode() is taken once at construction and prefixes every log line, so
     * concurrent prefetches of different cards can be told apart.
     */
    private final int _hashCode;

    public PrefetchCardOperationList(Card card, OperationFactory operationFactory) {
        _card = card;
        _operationFactory = operationFactory;
        _hashCode = hashCode();
    }

    @Override
    protected OperationListItem[] getItems() {
        // Stage 1: Refresh element to find out its type (Collection, Article, Video, etc.).
        OperationListItem refreshShellCollection = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                boolean needsRefresh = false;
                ContentElement element = _card.getContentElement();

                // This is the only place the name is set, and the stage 2 and stage 3 log lines
                // print whatever this check last stored.
                _cardElementName = element.getName();

                if (element instanceof Collection) {
                    // The flag is updated only for Collections; for an Article or any other type
                    // it keeps its previous value, which is false on first use.
                    _isShellCollection = element.isShell();
                    if (!_isShellCollection) {
                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Element is not a shell. Not refreshing.", _hashCode, _cardElementName);
                    }
                    // A non-shell Collection already has its type data loaded, so stage 1 is
                    // skipped and the list moves on to stage 2.
                    needsRefresh = _isShellCollection;
                } else {
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Element is not a Collection. Element is a %s. Not refreshing.", _hashCode, _cardElementName, element.getClass().getSimpleName());

                }
                return needsRefresh;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {
                DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Refreshing shell Collection \"%s\"", _hashCode, _cardElementName, _cardElementName);

                return _card.getContentElement().refresh();
            }
        };

        OperationListItem refreshCollectionOffers = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // The default is true, so a shell Collection always gets its offers refreshed,
                // whatever its openTo value.
                boolean needsOffers = true;

                if (!_isShellCollection) {
                    ContentElement element = _card.getContentElement();

                    // For example, a non-shell Collection that opens to CONTENT_VIEW keeps
                    // needsOffers true, while an Article or a Collection opening elsewhere sets it
                    // false.
                    boolean isCollectionOpeningToContent = element instanceof Collection && ((Collection) element).getOpenTo() == Collection.OpenTo.CONTENT_VIEW;
                    if (!isCollectionOpeningToContent) {
                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 2: Not refreshing offers. We only refresh offers on shell Collections or Collections that open to content.", _hashCode, _cardElementName);

                        needsOffers = false;
                    }
                }
                return needsOffers;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {
                ContentElement<?> element = _card.getContentElement();
                DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 2: Refreshing shell Collection offers \"%s\"", _hashCode, _cardElementName, element.getName());
                return element.refreshOffers();
            }
        };

        // Stage 3: If Collection, refresh and prefetch the visible card in the content collection.
        // If Article, refresh and prefetch the Article.
        OperationListItem prefetchVisibleChildElement = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                boolean needsPrefetch = false;

                ContentElement element = _card.getContentElement();
                if (element instanceof Collection) {
                    Collection collection = (Collection) element;

                    if (collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW) {
                        ISignalingPagedChunk firstChunk = collection.getLeadingChunk();
                        // If the leading chunk is missing or empty, the field becomes null and the
                        // check falls through to the "no visible collection element" branch,
                        // returning false.
                        _visibleChildCollectionElement = firstChunk != null && !firstChunk.isEmpty() ? firstChunk.getViewableElement(0) : null;
                    } else {
                        // A Collection that does not open to content uses the card's own
                        // collection element, just as non-Collection cards do.
                        _visibleChildCollectionElement = _card.getCollectionElement();
                    }
                } else {
                    // card is a content element that doesn't support children, just use the collectionElement so we can
                    // figure out if we should refresh if we need to.
                    _visibleChildCollectionElement = _card.getCollectionElement();
                }

                if (_visibleChildCollectionElement != null) {
                    ContentElement childContentElement = _visibleChildCollectionElement.getContentElement();
                    if (childContentElement instanceof Article) {
                        Article article = (Article) childContentElement;
                        // Download the Article if it is a shell, has no downloaded manifest XML or no parsed manifest,
                        // or if any of its shared resources lacks a downloaded JSON manifest
                        if (!(!article.isShell() && article.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML) && article.getManifest() != null)) {
                            needsPrefetch = true;
                        } else {
                            // This loop runs only when the Article itself is complete. It stops at
                            // the first shared resource whose latest version lacks either a parsed
                            // manifest JSON or a downloaded JSON part.
                            for (DynamicContentSharedResource sharedResList : article.getSharedResources()) {
                                SharedResource lastSharedRes = sharedResList.getSharedResource().getLatest();

                                if (lastSharedRes.getManifestJson() != null && lastSharedRes.isDownloaded(SharedResource.DownloadPart.JSON)) {
                                    continue;
                                }
                                needsPrefetch = true;
                                break;
                            }
                        }

                        if (!needsPrefetch) {
                            DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Article is updated and the manifest(s) are downloaded and parsed. Doing nothing. \"%s\"", _hashCode, _cardElementName, article.getName());
                        }
                    } else if (childContentElement.isShell()) {
                        needsPrefetch = true;
                    } else {
                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Not downloading anything for initial visible %s \"%s\". We only process Articles or shell Collections in this stage.", _hashCode, _cardElementName, childContentElement.getClass().getSimpleName(), childContentElement.getName());
                    }
                } else {
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: We do not have a visible collection element. Doing nothing.", _hashCode, _cardElementName);
                }

                return needsPrefetch;
            }

            @SuppressWarnings("unchecked")
            @Override
            public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {
                Operation operation = null;
                // This reuses the element chosen by needsToPerformOperation, so the check must
                // have run first and found a non-null child.
                ContentElement element = _visibleChildCollectionElement.getContentElement();

                if (element instanceof Article) {
                    Article article = (Article) _visibleChildCollectionElement.getContentElement();
                    // We want to do an "update/download manifest/parse manifest" operation, so ask the factory for one
                    OperationFactory operationFactory = _operationFactory;
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Updating, downloading manifest(s), and/or parsing manifest(s) for article \"%s\"", _hashCode, _cardElementName, article.getName());

                    // The parent collection and the collection element are passed along with the
                    // Article, so the update is done in the context of the collection the card
                    // sits in.
                    operation = operationFactory.createDynamicContentUpdateAndDownloadOperationList(_visibleChildCollectionElement.getCollection(), _visibleChildCollectionElement, article, true);
                } else {
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Refreshing first item in the Collection. It is a shell \"%s\".", _hashCode, _cardElementName, element.getName());
                    // The check returns true for a non-Article only when the child is a shell, so
                    // this refreshes that shell.
                    operation = element.refresh();
                }

                // Both branches produce an operation that is resumed here before it is returned to
                // the list.
                operation.resume();
                return operation;
            }
        };

        // The array order is the stage order, and the shared fields depend on it.
        return new OperationListItem[] { refreshShellCollection, refreshCollectionOffers, prefetchVisibleChildElement };
    }

    @Override
    protected void triggerCompletion() throws OperationException {
        // The parent's completion handling runs first, and the follow-up request is made only if
        // the state it leaves is COMPLETED, not on failure or cancellation.
        super.triggerCompletion();
        if (getState() == OperationState.COMPLETED) {

            ContentElement element = _card.getContentElement();
            Collection cardCollection = null;

            // The target is chosen as in stage 3: a Collection that opens to content is checked
            // itself, and otherwise the collection containing the card's element is checked.
            if (element instanceof Collection && ((Collection) element).getOpenTo() == Collection.OpenTo.CONTENT_VIEW) {
                cardCollection = (Collection) element;
            } else {
                cardCollection = _card.getCollectionElement().getCollection();
            }

            // A null collection skips the update-check request rather than failing completion.
            if (cardCollection != null) {
                _operationManager.requestOperation(OperationTaskType.COLLECTION_SHARED_RESOURCE_UPDATE_CHECK, cardCollection, new CollectionSharedResourceUpdateCheckOperationCreator(cardCollection, _operationFactory), false);
            }
        }
    }
}
