/*
 * Pins every Article in a Collection by asking a CollectionDownloadManager to download each one,
 * then blocking until all of those download operations have finished. doWork walks the
 * Collection's chunks, registers a purge blocker and requests a download per Article, records each
 * operation in a map, then sizes a latch to that count. A shared handler, attached to each
 * operation's removed signal and also called once directly, counts the latch down when an
 * operation finishes and reports progress. The first recoverable failure aborts the whole set.
 * pause, resume and cancel forward to the download manager.
 */
package com.bosch.kitchenexperience.droid.operation.pinning;

import com.bosch.kitchenexperience.droid.collectionview.controller.CollectionScrollPositionManager;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinUtils;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.operation.download.CollectionDownloadManager;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.bosch.kitchenexperience.droid.utils.ExceptionUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Background operation for pinning each Article in a Collection.
 */
public class PinCollectionArticlesOperation extends Operation<OperationProgress> {

    @Inject ExceptionUtils _exceptionUtils;
    @Inject PinUtils _pinUtils;
    @Inject PurgeManager _purgeManager;

    private final FilteredCollection _collection;
    private final CollectionDownloadManager _downloadManager;
    private final String _collectionId;
    /**
     * Maps each operation still awaited to the Article it downloads. Removing an entry is the
     * single point that decides whether the latch is counted down, so repeated dispatches for one
     * operation count it only once.
     */
    private final Map<Operation, Article> _pendingDownloadOperations = new ConcurrentHashMap<>();
    /**
     * Created in doWork only after every download has been requested; volatile so the handler sees
     * the latch assigned there.
     */
    private volatile CountDownLatch _latch = null;
    private PinOperationProgress _pinProgress = null;
    /**
     * Set at most once, by the first recoverable failure, so purgeAndDestroy runs a single time
     * even when several downloads fail.
     */
    private AtomicBoolean _aborted = new AtomicBoolean(false);

    /**
     * Each time an Article download Operation is done, this is called.
     */
    private final Signal.Handler<Operation<OperationProgress>> _downloadOperationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            final OperationState state = operation.getState();

            switch (state) {
                case FAILED:
                    Throwable throwable = operation.getThrowable();

                    if (throwable instanceof IOException) {
                        // IO failures are converted first, so the result can be checked below as a
                        // DistributionException for recoverability.
                        throwable = _exceptionUtils.convertIOException((IOException) throwable);
                    }

                    // The lock makes the abort check and the state change one step when several
                    // failures arrive together. Only the first recoverable DistributionException
                    // destroys the pending downloads, while any failure marks this operation
                    // FAILED with its throwable unless it is already FAILED.
                    synchronized (_aborted) {
                        if (throwable instanceof DistributionException
                                && _pinUtils.isRecoverableException(
                                (DistributionException) throwable)
                                && !_aborted.getAndSet(true)) {
                            _downloadManager.purgeAndDestroy();
                        }

                        if (getState() != OperationState.FAILED) {
                            setState(OperationState.FAILED, throwable);
                        }

                        // Fall through
                    }
                case COMPLETED:
                case CANCELLED:
                case ACTIVE:
                case PAUSED:
                    // The operation is no longer in the map once another call has already handled
                    // its removal.
                    final Article article = _pendingDownloadOperations.get(operation);
                    if (article == null) {
                        return;
                    }
                    DpsLog.v(DpsLogCategory.PINNING, "Status of pin Operation changed to %s for Article %s",
                            state, article.getId());
                    break;
            }

            // A non-null remove() confirms that this call owns the removal, which guarantees one
            // countDown per operation even though doWork also invokes this handler directly.
            if (operation.isDone() && _pendingDownloadOperations.remove(operation) != null) {
                _latch.countDown();

                if (operation.getState() == OperationState.COMPLETED) {
                    // Progress is the number of finished operations: with 10 downloads and a count
                    // of 7 after this countDown, current progress becomes 10 - 7 = 3. Failed and
                    // cancelled operations also count down, so later values include them, but only
                    // a completion triggers an update.
                    _pinProgress.setCurrentProgress(_pinProgress.getMaxProgress() - _latch.getCount());
                    updateProgress(_pinProgress);
                }
            }
        }
    };

    public PinCollectionArticlesOperation(CollectionElement rootCollectionElement,
            FilteredCollection collection, SignalFactory signalFactory) {
        // The superclass gets false here, and the operation declares itself cancelable and
        // pausable.
        super(false);

        _isCancelable = true;
        _isPausable = true;

        _collection = collection;
        _collectionId = _collection.getId();

        // A scroll position manager in PINNING mode is built only when a root element is given;
        // otherwise the download manager receives null.
        final CollectionScrollPositionManager scrollPositionManager =
                (rootCollectionElement != null) ? new CollectionScrollPositionManager(
                        rootCollectionElement, collection,
                        CollectionScrollPositionManager.ScrollPositionManagerMode.PINNING,
                        signalFactory, false) : null;
        _downloadManager = new CollectionDownloadManager(_collection, false, scrollPositionManager,
                signalFactory);
    }

    @Override
    protected void doWork() throws Throwable {
        final List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
        // The chunks are registered as a download blocker before any request is made and are
        // released only after every operation has its handler attached.
        _downloadManager.addDownloadBlocker(chunks, false);

        // Construct a list of Operation to download each Article
        for (final ISignalingPagedChunk chunk : chunks) {
            List<CollectionElement> collectionElements = chunk.getElementsClone();
            // Reset for each chunk: the first viewable element gets 0, and a non-viewable element
            // reuses the index of the last viewable one before it, or -1 if there is none.
            int viewableIndex = -1;

            for (CollectionElement collectionElement : collectionElements) {
                // Check for interruption to break out of this loop early.
                checkForInterruption();

                if (collectionElement.isViewable()) {
                    viewableIndex++;
                }

                final ContentElement contentElement = collectionElement.getContentElement();
                if (contentElement instanceof Article) {
                    Article article = (Article) contentElement;
                    // Each Article is protected from purging on behalf of this Collection before
                    // its download is requested.
                    _purgeManager.registerPurgeBlocker(article, _collection, true);
                    final Operation operation =
                            _downloadManager.requestArticleDownload(_collection, collectionElement,
                                    article, viewableIndex, true);
                    _pendingDownloadOperations.put(operation, article);
                }
            }
        }

        checkForInterruption();

        // With no Articles the count is zero, and the await at the end returns at once.
        _latch = new CountDownLatch(_pendingDownloadOperations.size());
        _pinProgress = new PinOperationProgress(_pendingDownloadOperations.size());
        updateProgress(_pinProgress);

        // Add listener on each operation to remove it from the set once done.
        for (final Operation operation : _pendingDownloadOperations.keySet()) {
            operation.getRemovedSignal().add(_downloadOperationRemovedHandler);
            // Once this operation is added, check if it immediately completed so we don't hang.
            _downloadOperationRemovedHandler.onDispatch(operation);
        }
        // The chunk blocker is released only once every handler is in place. The await that
        // follows ends when every pending operation has been counted down, whatever its final
        // state.
        _downloadManager.removeDownloadBlocker(chunks);
        // Wait for all operations to complete
        _latch.await();
    }

    @Override
    public boolean cancel() {
        boolean result = false;

        if (super.cancel()) {
            // The download manager is purged and destroyed only when the base cancel accepted the
            // request; the result mirrors super.cancel().
            _downloadManager.purgeAndDestroy();

            result = true;
        }

        return result;
    }

    @Override
    public boolean pause() {
        boolean result = false;

        if (super.pause()) {
            // Pausing adds this operation as a download blocker and resume removes the same
            // blocker, each only when the base transition succeeded.
            _downloadManager.addDownloadBlocker(this, false);

            result = true;
        }

        return result;
    }

    @Override
    public boolean resume() {
        boolean result = false;

        if (super.resume()) {
            _downloadManager.removeDownloadBlocker(this);

            result = true;
        }

        return result;
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
