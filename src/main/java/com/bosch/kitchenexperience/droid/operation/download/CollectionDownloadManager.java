/*
 * Downloads the articles of one collection one at a time, taking next whichever waiting article
 * sits closest to the current scroll focus. requestArticleDownload builds an operation per
 * collection element, records it in _pendingArticleTasks so repeat requests get the same
 * operation, and schedules it. The manager is its own scheduler's task queue: add files a task in
 * _operationTree under its viewable index, and poll removes the task nearest the focus. Focus
 * changes and new requests post _reprioritizeRunnable, which applies cancellation marks and pauses
 * running work when a closer task waits. A paused task is requeued by its state handler, and
 * download blockers hold the scheduler paused while any exist.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.collectionview.controller.CollectionScrollPositionManager;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.CollectionScrollPosition;
import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.download.ArticleDownloadFutureTask.DownloadTaskType;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.TaskQueue;
import com.bosch.kitchenexperience.droid.utils.concurrent.TaskScheduler;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

public class CollectionDownloadManager extends AbstractEntityDownloadManager
    implements TaskQueue<ArticleDownloadFutureTask> {

    /**
     * The delay between a reprioritize event and scheduling an operation.
     */
    private final static int REPRIORITIZE_DELAY_MILLIS = 400;

    /**
     * Filled by the injection call in the constructor, which must run before the scheduler is
     * built from it.
     */
    @Inject BackgroundExecutor _executor;

    /**
     * A map of all pending article tasks.  This is used as a lookup to determine if the same request
     * has been scheduled already.
     */
    private final Map<CollectionElement, ArticleDownloadFutureTask> _pendingArticleTasks =
        new ConcurrentHashMap<CollectionElement,
            ArticleDownloadFutureTask>();

    /**
     * Tasks marked for cancellation; they are cancelled and removed from the operation tree the
     * next time the reprioritize runnable runs.
     */
    private final Map<CollectionElement, ArticleDownloadFutureTask> _operationTasksToCancel =
        new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();

    /**
     * A sorted tree map by viewable index to help void sorting every time we need to find the next
     * task to schedule for download.
     */
    private final TreeMap<Integer, ArticleDownloadFutureTask> _operationTree =
        new TreeMap<Integer, ArticleDownloadFutureTask>();

    @Inject OperationFactory _operationFactory;

    /** The schedule that we will use to download contents in order. */
    private final TaskScheduler<ArticleDownloadFutureTask> _downloadScheduler;

    /** The scroll position manager that tracks the UI scroll position of the UI. */
    private final CollectionScrollPositionManager _scrollPositionManager;

    @Inject ThreadUtils _threadUtils;

    /** The scroll position that the download manager uses. */
    private volatile CollectionScrollPosition _scrollPosition = null;

    /** The active download blockers. */
    private final Set<Object> _downloadBlockers = new HashSet<Object>();

    /** A handler to get notified when the scrolling position changes. */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>>
        _collectionScrollPositionChangeHandler =
        new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
            @Override
            public void onDispatch(final PropertyChange<CollectionScrollPositionManager>changeInfo) {
                // Changes to any other property are ignored.
                if ("scrollPosition".equals(changeInfo.getPropertyName()) ) {
                    final CollectionScrollPosition oldScrollPosition =
                        (CollectionScrollPosition) changeInfo.getOldValue();
                    // _scrollPosition is volatile because the priority code reads it on other
                    // threads; it is updated before the comparison, so distances use the new
                    // focus.
                    _scrollPosition = (CollectionScrollPosition) changeInfo.getNewValue();

                    // Reprioritize once the focus index has changed.
                    if (oldScrollPosition.getFocusIndex() != _scrollPosition.getFocusIndex()) {
                        // Only a change of focus index triggers a reprioritize; a scroll that
                        // keeps the same focus does not. The run is delayed by
                        // REPRIORITIZE_DELAY_MILLIS.
                        _threadUtils.postOnUiThread(_reprioritizeRunnable,
                            REPRIORITIZE_DELAY_MILLIS, true);
                    }
                }
            }
        };

    /**
     * When immediate reprioritization is disallowed, this does nothing at all, and tasks marked in
     * _operationTasksToCancel stay marked.
     */
    private final Runnable _reprioritizeRunnable = new Runnable() {
        @Override
        public void run() {
            // Only reprioritize when immediate reprioritization is allowed.
            if (_allowImmediateReprioritization) {
                // The scheduler is paused first so it cannot hand out a task while the tree is
                // being edited and the running tasks compared; it is resumed only if no blocker is
                // active.
                _downloadScheduler.pause();

                // Locks on the manager, the same lock that add, poll and cancelDownloadRequest
                // hold, so their tree changes cannot interleave with these removals.
                synchronized (CollectionDownloadManager.this) {
                    for (final ArticleDownloadFutureTask task :
                        _operationTasksToCancel.values()) {
                        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD,
                            "Cancelling article operation list task after dwell %s",
                                task.request.article);

                        task.request.operation.cancel();
                        // Removing the tree entry keeps poll from handing out a cancelled task.
                        // Once the operation reports CANCELLED, its state handler also drops it
                        // from _pendingArticleTasks.
                        _operationTree.remove(task.request.viewableIndex);
                    }

                    _operationTasksToCancel.clear();
                }

                final Set<ArticleDownloadFutureTask> executingTasks =
                    _downloadScheduler.getRunningTasks();

                final Map.Entry<Integer, ArticleDownloadFutureTask> startEntry =
                    getHighestPriorityEntry();

                final ArticleDownloadFutureTask startTask =
                    startEntry == null ? null : startEntry.getValue();

                // Preemption needs both a waiting task and at least one running task; otherwise
                // there is nothing to compare.
                if (startTask != null && !executingTasks.isEmpty()) {
                    if (isTaskHigherPriority(startTask, executingTasks)) {
                        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD,
                            "Clearing download task queue so we can reprioritize."
                            + " We will pause the currently running operation.");
                        // Each running task is paused. Its PAUSED handler schedules a copy, so the
                        // paused article returns to the queue and competes again. Example: focus
                        // 5, running index 9 (distance 4), waiting index 6 (distance 1): task 9 is
                        // paused, and 6 is polled first.
                        _downloadScheduler.clearRunningTasks();

                        for (final ArticleDownloadFutureTask task :
                            executingTasks) {
                            task.request.operation.pause();
                        }
                    } else {
                        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD,
                            "Not reprioritizing download operations. Highest priority task did"
                            + " not change.");
                    }
                } else {
                    DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD,
                        "Not reprioritizing download operations. Nothing to reprioritize.");
                }

                // While a blocker is active, the scheduler stays paused until
                // removeDownloadBlocker lifts the last blocker.
                if (_downloadBlockers.isEmpty()) {
                    _downloadScheduler.resume();
                }
            }
        }
    };

    private final Collection _collection;

    /**
     * Fixed at construction; when false, _reprioritizeRunnable never reorders anything.
     */
    private final boolean _allowImmediateReprioritization;

    /**
     * Creates a download controller for fetching content of a collection.
     * @param collection The collection that this controller will manage.
     * @param allowReprioritization Whether the download manager allows immediate reprioritization.
     * @param scrollPositionManager The scroll position manager that the passed in content view will bind
     *        to.
     * @param signalFactory The signal factory.
     */
    public CollectionDownloadManager(final Collection collection,
        final boolean allowReprioritization, final CollectionScrollPositionManager scrollPositionManager, final  SignalFactory signalFactory) {
        super(signalFactory);

        // Must come before the scheduler is created, since the scheduler takes _executor, which is
        // null until injected.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collection = collection;
        _allowImmediateReprioritization = allowReprioritization;

        // Only one task runs at a time.
        _downloadScheduler = new TaskScheduler<ArticleDownloadFutureTask>(_executor, this,
            1);

        _scrollPositionManager = scrollPositionManager;

        // With a manager, the position tracks the UI through the change handler. Without one, no
        // handler is subscribed, so the position built below is never replaced and
        // updateDownloadPriority does nothing.
        if (_scrollPositionManager != null) {
            _scrollPosition = scrollPositionManager.getScrollPosition();
            _scrollPositionManager.getPositionChangedSignal()
                .add(_collectionScrollPositionChangeHandler);
        } else {
            ISignalingPagedChunk topChunk =
                    _collection.getChunks().getLeadingChunk();

            final LinkedList<CollectionElement> leadingViewableElements =
                    topChunk.getViewableElements();

            // Stays null when the leading chunk has no viewable elements.
            String focusElementId = null;
            if (!leadingViewableElements.isEmpty()) {
                // Get first element on leading chunk (page)
                focusElementId = leadingViewableElements.getFirst()
                        .getContentElement().getName();
            }

            _scrollPosition = new CollectionScrollPosition(0, 0, 0,
                    focusElementId, topChunk, leadingViewableElements);
        }
    }

    /**
     * Only the first blocker, added while the set is empty, unsubscribes from scroll changes and
     * pauses the scheduler. Adding the same blocker twice leaves one entry in the set, so a single
     * removal lifts it.
     */
    @Override
    public void addDownloadBlocker(final Object blocker, final boolean cancelDownloads) {
        synchronized (_downloadBlockers) {
            if (_downloadBlockers.isEmpty()) {
                if (_scrollPositionManager != null) {
                    _scrollPositionManager.getPositionChangedSignal()
                        .remove(_collectionScrollPositionChangeHandler);
                }

                _downloadScheduler.pause();
            }

            _downloadBlockers.add(blocker);
        }

        if (cancelDownloads) {
            // The running tasks are read and cleared from the scheduler before their operations
            // are cancelled. Tasks still waiting in _operationTree are left untouched.
            final Set<ArticleDownloadFutureTask> tasks = _downloadScheduler.getRunningTasks();
            _downloadScheduler.clearRunningTasks();

            for (final ArticleDownloadFutureTask task : tasks) {
                task.request.operation.cancel();
            }
        }
    }

    /**
     * Removing a blocker that is not present does nothing. Example: with blockers A and B,
     * removing A keeps downloads paused, and removing B resubscribes and resumes. Scroll changes
     * made while blocked are not seen until the next change after this.
     */
    @Override
    public void removeDownloadBlocker(final Object blocker) {
        synchronized (_downloadBlockers) {
            _downloadBlockers.remove(blocker);

            if (_downloadBlockers.isEmpty()) {
                if (_scrollPositionManager != null) {
                    _scrollPositionManager.getPositionChangedSignal()
                            .add(_collectionScrollPositionChangeHandler);
                }

                _downloadScheduler.resume();
            }
        }
    }

    @Override
    Entity getEntity() {
        // Gives the base class the collection this manager downloads for.
        return _collection;
    }

    /**
     * Updates the has pending downloads flag
     */
    private synchronized void updateHasPendingDownloads() {
         // True exactly while at least one article task is pending. It is called after each change
         // to that map.
         setHasPendingDownloads(!_pendingArticleTasks.isEmpty());
    }

    /**
     * Queue insertion called with the manager locked. A task whose viewable index is already a key
     * replaces the earlier entry in the tree. It always reports success.
     */
    @Override
    public synchronized boolean add(final ArticleDownloadFutureTask request) {
        final ArticleDownloadRequest articleRequest = request.request;
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Adding download for article:%s",
            articleRequest.article.getId());

        _operationTree.put(articleRequest.viewableIndex, request);

        return true;
    }

    /**
     * Recomputes each waiting task's viewable index from the current scroll position, using the
     * article's name, and rebuilds the tree.
     */
    public synchronized void updateDownloadPriority() {
        if (_scrollPositionManager == null) {
            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Not re-indexing download priorities. Scroll"
                    + " position manager is null.");
        } else {
            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Re-indexing download priorities");

            _downloadScheduler.pause();
            // The tree is copied because it is cleared and then refilled while the copy is
            // iterated.
            final TreeMap<Integer, ArticleDownloadFutureTask> operationTreeToUpdate =
                    (TreeMap<Integer, ArticleDownloadFutureTask>) _operationTree.clone();

            _operationTree.clear();

            final CollectionScrollPosition scrollPosition =
                    _scrollPositionManager.getScrollPosition();

            for (final Map.Entry<Integer, ArticleDownloadFutureTask> entry : operationTreeToUpdate.entrySet()) {
                final ArticleDownloadFutureTask task = entry.getValue();
                final String elementName = task.request.article.getName();
                final int viewableIndex = scrollPosition.getViewablePosition(elementName);

                DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD,
                    "Updating download viewable index from %d to %d for article %s",
                        task.request.viewableIndex, viewableIndex, elementName);

                // The request keeps the new index, so a later removal by its state handler uses
                // the key the task now sits under. If two tasks map to the same new index, the one
                // visited later, which had the higher old index, overwrites the other in the tree.
                task.request.viewableIndex = viewableIndex;
                _operationTree.put(viewableIndex, task);
            }

            // Resumes only when no blocker is active.
            if (_downloadBlockers.isEmpty()) {
                _downloadScheduler.resume();
            }
        }
    }

    /** Blocks further downloads and cancels all pending article downloads. */
    public void purgeAndDestroy() {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Purging article download queue.");

        // Blocks with the manager itself as the blocker, so the scheduler stays paused unless
        // someone removes this exact object; running tasks are also cancelled.
        addDownloadBlocker(this, true);

        synchronized (this) {
            _operationTree.clear();
            _operationTasksToCancel.clear();

            // Iterating a ConcurrentHashMap is allowed while state handlers remove entries, so
            // cancellations that complete at once do not break the loop.
            for (final ArticleDownloadFutureTask task :
                _pendingArticleTasks.values()) {
                task.request.operation.cancel();
            }
        }
    }

    /**
     * Removes and returns the task nearest the focus, or null when the tree is empty. The task
     * stays in _pendingArticleTasks until its operation reaches a terminal state.
     */
    @Override
    public synchronized ArticleDownloadFutureTask poll() {
        final Map.Entry<Integer, ArticleDownloadFutureTask> startEntry =
                getHighestPriorityEntry();

        ArticleDownloadFutureTask returnValue = null;

        if (startEntry == null) {
            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Start entry was null. No items remaining to"
                    + " download.");
        } else {
            returnValue = startEntry.getValue();

            DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Next task article:%s, type:%s, index:%d",
                returnValue.request.article.getId(), returnValue.request.type,
                startEntry.getKey());

            _operationTree.remove(startEntry.getKey());
        }

        return returnValue;
    }

    /**
     * True if the candidate beats at least one running task: it is nearer the focus, or equally
     * near with a lower DownloadTaskType ordinal. Example: focus 10, candidate at 12 (distance 2),
     * running at 7 (distance 3) gives true.
     */
    private boolean isTaskHigherPriority(final ArticleDownloadFutureTask potentialTask,
        final Set<ArticleDownloadFutureTask> executingTasks) {
        boolean result = false;

        final int potentialTaskDistance = getTaskDistance(potentialTask);

        for (final ArticleDownloadFutureTask task : executingTasks) {
            final int taskDistance = getTaskDistance(task);

            if (potentialTaskDistance < taskDistance
                || (potentialTaskDistance == taskDistance
                && potentialTask.request.type.ordinal() < task.request.type.ordinal())) {
                result = true;
                break;
            }
        }

        return result;
    }

    private int getTaskDistance(final ArticleDownloadFutureTask task) {
        // Distance is the absolute difference from the focus index in the volatile
        // _scrollPosition.
        return Math.abs(_scrollPosition.getFocusIndex()
            - task.request.viewableIndex);
    }

    /**
     * Finds a download task that is closest to the current focus index.
     * @return An entry in the tree map, or null if the tree is empty.
     */
    private synchronized Map.Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry() {
        Map.Entry<Integer, ArticleDownloadFutureTask> result = null;

        final int articleFocusIndex = _scrollPosition.getFocusIndex();

        // The helper picks the nearer of floor and ceiling; the loop then also weighs the entry
        // just below that start. Example: tree {3, 8}, focus 6: start is 8 (distance 2), lower is
        // 3 (distance 3), so 8 wins.
        final Map.Entry<Integer, ArticleDownloadFutureTask> startEntry =
            getHighestPriorityEntry(_operationTree, articleFocusIndex);

        if (startEntry != null) {
            final int startIndex = startEntry.getKey();

            DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD,
                "getHighestPriorityEntry focusIndex:%d:, startIndex:%d", articleFocusIndex,
                    startIndex);

            Map.Entry<Integer, ArticleDownloadFutureTask> nextEntry = startEntry;
            Map.Entry<Integer, ArticleDownloadFutureTask> previousEntry =
                _operationTree.lowerEntry(startIndex);

            int nearestPreviousEntryArticleDistance = Integer.MAX_VALUE;
            int nearestNextEntryArticleDistance = Integer.MAX_VALUE;

            Map.Entry<Integer, ArticleDownloadFutureTask> nearestPreviousEntry = null;
            Map.Entry<Integer, ArticleDownloadFutureTask> nearestNextEntry = null;

            // nextEntry is the non-null start entry, so the next side is always examined.
            boolean doneSearchingNext = nextEntry == null;
            // No previous side to check when the start holds the lowest key.
            boolean doneSearchingPrevious = previousEntry == null;

            // Check the starting entry and the entry below it, then pick the closer one.
            while (!doneSearchingNext || !doneSearchingPrevious) {
                DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD,
                    "doneSearchingRight:%b, nearestRight:%s, right:%s, "
                    + "doneSearchingLeft:%b, nearestLeft:%s, "
                    + "left:%s", doneSearchingNext, nearestNextEntry,
                        nextEntry, doneSearchingPrevious, nearestPreviousEntry, previousEntry);

                if (!doneSearchingNext) {
                    final DownloadTaskType nextTaskType = nextEntry.getValue().request.type;

                    switch (nextTaskType) {
                        case ARTICLE: {
                            final int nextEntryArticleDistance =
                                Math.abs(nextEntry.getKey() - articleFocusIndex);

                            // The first comparison is against Integer.MAX_VALUE, so it always
                            // takes the entry. Each side is marked done after one visit, so the
                            // loop makes a single pass.
                            if (nextEntryArticleDistance <= nearestNextEntryArticleDistance) {
                                nearestNextEntryArticleDistance = nextEntryArticleDistance;
                                nearestNextEntry = nextEntry;
                            }

                            doneSearchingNext = true;
                            DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD,
                                "Right type was an article download. "
                                + "articleDistance:%d", nextEntryArticleDistance);
                            break;
                        }
                        default: {
                            // Only ARTICLE requests are created in this class; any other type
                            // aborts the search.
                            throw new IllegalStateException("Unhandled task type: " + nextTaskType);
                        }
                    }
                }

                if (!doneSearchingPrevious) {
                    final DownloadTaskType previousTaskType = previousEntry.getValue().request.type;

                    switch (previousTaskType) {
                        case ARTICLE: {
                            final int previousEntryArticleDistance =
                                Math.abs(previousEntry.getKey() - articleFocusIndex);

                            if (previousEntryArticleDistance <= nearestPreviousEntryArticleDistance) {
                                nearestPreviousEntryArticleDistance = previousEntryArticleDistance;
                                nearestPreviousEntry = previousEntry;
                            }

                            doneSearchingPrevious = true;
                            DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD,
                                "Left type was an article download. "
                                + "articleDistance:%d", previousEntryArticleDistance);
                            break;
                        }
                        default: {
                            throw new IllegalStateException("Unhandled task type: "
                                + previousTaskType);
                        }
                    }
                }
            }

            if (nearestNextEntry != null && nearestPreviousEntry != null) {
                if (nearestNextEntryArticleDistance == nearestPreviousEntryArticleDistance) {
                    // On equal distance, the side with the lower type ordinal wins, and equal
                    // ordinals keep the start entry. Example: focus 5, tree {3, 7}: both distance
                    // 2, same type, so 7 is returned.
                    if (nearestNextEntry.getValue().request.type.ordinal()
                            > nearestPreviousEntry.getValue().request.type.ordinal()) {
                        result = nearestPreviousEntry;
                    } else {
                        result = nearestNextEntry;
                    }
                } else if (nearestNextEntryArticleDistance < nearestPreviousEntryArticleDistance) {
                    result = nearestNextEntry;
                } else {
                    result = nearestPreviousEntry;
                }
            } else if (nearestNextEntry != null) {
                result = nearestNextEntry;
            } else if (nearestPreviousEntry != null) {
                result = nearestPreviousEntry;
            } else {
                throw new IllegalStateException("If we have a starting entry, we should always have"
                    + " a task to return. Otherwise, the download operation tree should be empty.");
            }
        }

        return result;
    }

    /**
     * The ceiling is the smallest key at or above the focus and the floor is the largest key at or
     * below it; when the focus is itself a key, both are that entry. A distancePenalty of zero or
     * less prefers the ceiling. Example: focus 5, tree {2, 9}: ceiling distance 4, floor distance
     * 3, penalty 1, so floor 2. It returns null only on an empty tree.
     */
    private Map.Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry(
        final TreeMap<Integer, ArticleDownloadFutureTask> operationTree, final int focusIndex) {
        Map.Entry<Integer, ArticleDownloadFutureTask> result = null;
        final Map.Entry<Integer, ArticleDownloadFutureTask> ceiling =
            operationTree.ceilingEntry(focusIndex);
        final Map.Entry<Integer, ArticleDownloadFutureTask> floor = operationTree.floorEntry(focusIndex);

        if (ceiling != null && floor != null) {
            final int ceilingDistance = Math.abs(ceiling.getKey() - focusIndex);
            final int floorDistance = Math.abs(floor.getKey() - focusIndex);
            final int distancePenalty = ceilingDistance - floorDistance;

            if (distancePenalty <= 0) {
                result = ceiling;
            } else {
                result = floor;
            }
        } else if (ceiling != null) {
            result = ceiling;
        } else if (floor != null) {
            result = floor;
        }

        return result;
    }

    public Operation requestArticleDownload(final Collection collection,
                                            final CollectionElement collectionElement,
                                            final Article article,
                                            final int viewableIndex, final boolean checkForUpdate) {
        // A negative index throws before anything is created or registered.
        if (viewableIndex < 0) {
            throw new IllegalArgumentException("Viewable index was " + viewableIndex + " for "
                + "article " + article.getName());
        }

        // A quick check outside the lock; if the element already has a pending task, its operation
        // is returned and nothing new is scheduled.
        Operation<OperationProgress> pendingOperation = getPendingOperation(collectionElement);
        final Operation<OperationProgress> result;

        if (pendingOperation != null) {
            result = pendingOperation;
        } else {
            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD,
                "Requested download and parse for index: %d, article: %s",
                viewableIndex, article.getId());

            final Operation<OperationProgress> operation;

            // With checkForUpdate the factory builds an update-and-download list; without it, a
            // download-and-parse bucket.
            if (checkForUpdate) {
                operation =
                    _operationFactory.createDynamicContentUpdateAndDownloadOperationList(
                        collection, collectionElement, article, false);
            } else {
                operation =
                    _operationFactory.createDynamicContentDownloadAndParseOperationBucket(article,
                        collectionElement, false);
            }

            final ArticleDownloadRequest request =
                new ArticleDownloadRequest(DownloadTaskType.ARTICLE,
                                           collectionElement,
                                           article,
                                           viewableIndex,
                                           operation);

            final ArticleDownloadFutureTask task = ArticleDownloadFutureTask.create(request);

            // Terminal states drop the task from the pending map and the tree and refresh the
            // flag. PAUSED cancels this task and schedules a copy, which comes back through add
            // and competes again.
            final Signal.Handler<Operation<OperationProgress>> requestStateChangedHandler =
                new Signal.Handler<Operation<OperationProgress>>() {
                    @Override
                    public void onDispatch(final Operation<OperationProgress> data) {
                        switch (data.getState()) {
                            case COMPLETED:
                            case FAILED:
                            case CANCELLED: {
                                synchronized (CollectionDownloadManager.this) {
                                    _pendingArticleTasks.remove(collectionElement);
                                    // Removes whatever entry sits at the request's current index,
                                    // which updateDownloadPriority may have changed.
                                    _operationTree.remove(request.viewableIndex);

                                    updateHasPendingDownloads();
                                }
                                break;
                            }
                            case PAUSED: {
                                // Requeue a fresh copy of the paused task.
                                DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Download operation was"
                                    + " paused for article: %s", article.getId());

                                task.cancel(true);

                                CollectionDownloadManager.this._downloadScheduler.schedule(
                                    task.clone());
                                break;
                            }
                            default: {
                                // Do nothing.
                                break;
                            }
                        }
                    }
                };

            request.setStateChangedHandler(requestStateChangedHandler);
            // The handler is attached before the task is published or scheduled, so no state
            // change of the operation is missed.
            operation.getStateChangeSignal().add(requestStateChangedHandler);

            synchronized (this) {
                // Checked again under the lock because another thread may have registered the same
                // element since the first check. The loser cancels its own operation and returns
                // the winner's.
                pendingOperation = getPendingOperation(collectionElement);

                if (pendingOperation != null) {
                    // Another request for this element was added meanwhile; drop ours.
                    operation.cancel();
                    result = pendingOperation;
                } else {
                    _pendingArticleTasks.put(collectionElement, task);

                    updateHasPendingDownloads();
                    result = operation;
                }
            }

            // Only the request that registered its task schedules it and posts a reprioritize, so
            // a new nearer task can preempt a farther running one.
            if (result == operation) {
                _downloadScheduler.schedule(task);
                _threadUtils.postOnUiThread(_reprioritizeRunnable,
                        REPRIORITIZE_DELAY_MILLIS, true);
            }
        }

        return result;
    }

    private synchronized Operation<OperationProgress> getPendingOperation(
        final CollectionElement collectionElement) {
        Operation<OperationProgress> result = null;

        // Lookup and read happen under the manager lock; null means nothing is pending for the
        // element.
        if (_pendingArticleTasks.containsKey(collectionElement)) {
            result = _pendingArticleTasks.get(collectionElement).request.operation;
        }

        return result;
    }

    /**
     * Only marks the task. The cancellation happens on the next _reprioritizeRunnable run, which
     * is posted after a focus change or a new request. Unknown elements are ignored, and a repeat
     * call just overwrites the same mark.
     */
    public synchronized void cancelDownloadRequest(final CollectionElement collectionElement) {
        final ArticleDownloadFutureTask task = _pendingArticleTasks.get(collectionElement);

        // Only article download requests are marked for cancellation.
        if (task != null && task.request.type == DownloadTaskType.ARTICLE) {
            _operationTasksToCancel.put(collectionElement,
                                        _pendingArticleTasks.get(collectionElement));
        }
    }
}
