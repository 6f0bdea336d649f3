package com.bosch.kitchenexperience.droid.operation.purge;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.Purgeable;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.DynamicContentSharedResource;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.vo.ManifestJsonDescriptor;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton that tracks the disk space consumed by purgeable content and runs the PurgeRunnable when the consumed
 * space exceeds the configured threshold or when a disk full failure is reported.
 * Purgeables are kept in a priority queue ordered by blocked state and last accessed time, so the least recently
 * accessed unblocked content is purged first.
 */
@Singleton
public class PurgeManager {
    private final SettingsService _settingsService;
    private final BackgroundExecutor _executor;
    private final OperationFactory _operationFactory;
    private final FileUtils _fileUtils;
    private final DatabaseUtils _databaseUtils;
    private final long _cachePurgeUpperThreshold;
    private final long _cachePurgeLowerThreshold;

    /**
     * Keyed by the purgeable itself, so a Purgeable's equals and hashCode decide whether two
     * objects share one PurgeComparable and one size entry.
     */
    private final HashMap<Purgeable, PurgeComparable> _purgeablesOnDisk = new HashMap<Purgeable, PurgeComparable>();
    /**
     * Ordered by PurgeComparable.compareTo, which reads mutable blocked state and access time. An
     * entry must be removed before those change and re-added after, or the heap order goes stale.
     */
    private final PriorityBlockingQueue<PurgeComparable> _purgeQueue = new PriorityBlockingQueue<PurgeComparable>();
    private final Set<Signal.Handler> _sharedResourceUpdateHandlers = new HashSet<Signal.Handler>();
    /**
     * Remembers which shared resource versions were pinned for each DynamicContent, so blockers on
     * versions that are no longer referenced can still be released.
     */
    private final Map<DynamicContent, List<SharedResource>> _pinnedSharedResources = new HashMap<DynamicContent, List<SharedResource>>();

    /**
     * Sum of the sizes of all tracked purgeables, where pinned ones count as zero. It is clamped
     * at 0 wherever it is decreased, so a size drift never leaves it negative.
     */
    private final AtomicLong _bytesConsumed = new AtomicLong(0);
    /**
     * Set when a purge run has been queued and cleared by the runnable. This keeps many size
     * updates from queueing more than one pending run.
     */
    private final AtomicBoolean _purgeNeeded = new AtomicBoolean(false);
    /**
     * While this set is not empty, no purge run does any work. It is also the lock that guards the
     * purge check.
     */
    private final Set<Object> _purgePreventers = new HashSet<Object>();
    private final AtomicBoolean _receivedDiskFullFailure = new AtomicBoolean(false);

    private final File _cacheDir = MainApplication.getAppContext().getExternalCacheDir();
    private final File _filesDir = MainApplication.getAppContext().getExternalFilesDir(null);

    private AbstractPurgeOperation _purgeOperation = null;

    /**
     * Creates the PurgeManager singleton with the configured purge thresholds. In the background it finishes purges
     * left in progress, computes the space used by all purgeables and re-registers purge blockers of pinned
     * collections.
     * 
     * @param settingsService
     *            References the settings service
     * @param executor
     *            Provides access to the DPS Background executor
     * @param operationFactory
     *            An {@link OperationFactory} used to create purge operations.
     */
    @Inject
    public PurgeManager(SettingsService settingsService,
            BackgroundExecutor executor,
            OperationFactory operationFactory,
            FileUtils fileUtils,
            DatabaseUtils databaseUtils) {
        _settingsService = settingsService;
        _executor = executor;
        _operationFactory = operationFactory;
        _fileUtils = fileUtils;
        _databaseUtils = databaseUtils;

        // Both settings are byte counts. A missing value falls back to the defaults below.
        Long cachePurgeThreshold = _settingsService.getLong("CachePurgeThreshold");
        // 750 MB by default
        long DEFAULT_CACHE_PURGE_THRESHOLD_BYTES = 750 * 1024 * 1024;
        Long cachePurgeAmount = _settingsService.getLong("CachePurgeAmount");
        // 128 MB by default
        long DEFAULT_CACHE_PURGE_AMOUNT_BYTES = (long) 128 * 1024 * 1024;

        _cachePurgeUpperThreshold = cachePurgeThreshold == null ? DEFAULT_CACHE_PURGE_THRESHOLD_BYTES
                : cachePurgeThreshold;
        // A purge starts above the upper threshold and stops at or below the lower one. With the
        // defaults: 786,432,000 - 134,217,728 = 652,214,272 bytes.
        _cachePurgeLowerThreshold = _cachePurgeUpperThreshold
                - (cachePurgeAmount == null ? DEFAULT_CACHE_PURGE_AMOUNT_BYTES : cachePurgeAmount);

        // A negative lower threshold could never be reached, so the purge loop would empty the
        // whole queue. Construction fails instead.
        if (_cachePurgeLowerThreshold < 0) {
            throw new IllegalStateException("CachePurgeAmount cannot be greater than CachePurgeThreshold");
        }
        
        // the purge manager should not try to purge anything until it has removed lingering purge operations,
        // gotten the total amount on disk, and re-registered all pinned purge blockers. After that is
        // complete, the first pass of the purge runnable will be kicked off.
        addPurgeOperationBlocker(PurgeManager.this);
        
        
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // finish any purges that were still in progress when the app last stopped
                List<FilteredCollection> collections = _databaseUtils.getPurgeInProgressCollections(
                        "lastAccessedTime", true);
                // Interrupted purges are finished before anything is sized. Otherwise half-deleted
                // content would be counted and queued again.
                if (collections != null) {
                    if (collections.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE,
                                "Database contained %d collection with purge in progress. This should not happen.",
                                collections.size());
                    }

                    for (FilteredCollection collection : collections) {
                    	AbstractPurgeOperation collectionPurge = _operationFactory.createPurgeOperation(collection);
                        DpsLog.w(DpsLogCategory.FILE_PURGE,
                                "Purge failed to complete during previous startup. Continuing purge for collection %s",
                                collection.getId());
                        // Runs synchronously on this background thread, so each resumed purge
                        // finishes before sizing starts.
                        collectionPurge.run();
                    }
                }
                
                
                
                List<Article> articles = _databaseUtils.getPurgeInProgressArticles(
                        "lastAccessedTime", true);
                if (articles != null) {
                    if (articles.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE,
                                "Database contained %d articles with purge in progress. This should not happen.",
                                articles.size());
                    }
                    for (Article article : articles) {
                    	AbstractPurgeOperation articlePurge = _operationFactory.createPurgeOperation(article);
                        DpsLog.w(DpsLogCategory.FILE_PURGE,
                                "Purge failed to complete during previous startup. Continuing purge for article %s",
                                article.getId());
                        articlePurge.run();
                    }
                }
                
                List<DynamicBanner> dynamicBanners = _databaseUtils.getPurgeInProgressDynamicBanners(
                        "lastAccessedTime", true);
                if (dynamicBanners != null) {
                    if (dynamicBanners.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE,
                                "Database contained %d dynamicBanners with purge in progress. This should not happen.",
                                dynamicBanners.size());
                    }
                    for (DynamicBanner dynamicBanner : dynamicBanners) {
                    	AbstractPurgeOperation purgeOperation = _operationFactory.createPurgeOperation(dynamicBanner);
                        DpsLog.w(DpsLogCategory.FILE_PURGE,
                                "Purge failed to complete during previous startup. Continuing purge for dynamicBanner %s",
                                dynamicBanner.getId());
                        purgeOperation.run();
                    }
                }
                
                List<SharedResource> sharedResources = _databaseUtils.getPurgeInProgressSharedResources(
                        "lastAccessedTime", true);
                if (sharedResources != null) {
                    if (sharedResources.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE,
                                "Database contained %d shared resources with purge in progress. This should not happen.",
                                sharedResources.size());
                    }
                    for (SharedResource sharedResource : sharedResources) {
                    	AbstractPurgeOperation purgeOperation = _operationFactory.createPurgeOperation(sharedResource);
                        DpsLog.w(DpsLogCategory.FILE_PURGE,
                                "Purge failed to complete during previous startup. Continuing purge for shared resource %s",
                                sharedResource.getId());
                        purgeOperation.run();
                    }
                }
                
                // Sizing every purgeable builds _bytesConsumed and the queue.
                // initiatePurgeCheckIfNeeded does nothing yet because this manager is still
                // registered as a blocker.
                collections = _databaseUtils.getPurgeableCollections("lastAccessedTime", true);
                if (collections != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded collections at startup = %d",
                            collections.size());

                    for (FilteredCollection collection : collections) {
                        updatePurgeableSize(collection);
                    }
                }
                
                articles = _databaseUtils.getPurgeableArticles("lastAccessedTime", true);
                if (articles != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded articles at startup = %d", articles.size());

                    for (Article article : articles) {
                        updatePurgeableSize(article);
                    }
                }
                
                dynamicBanners = _databaseUtils.getPurgeableDynamicBanners(
                        "lastAccessedTime", true);
                if (dynamicBanners != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded dynamicBanners at startup = %d",
                            dynamicBanners.size());
                    for (DynamicBanner dynamicBanner : dynamicBanners) {
                        updatePurgeableSize(dynamicBanner);
                    }
                }
                
                sharedResources = _databaseUtils.getPurgeableSharedResources(
                        "lastAccessedTime", true);
                if (sharedResources != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded shared resources at startup = %d",
                            sharedResources.size());
                    for (SharedResource sharedResource : sharedResources) {
                        updatePurgeableSize(sharedResource);
                    }
                }
                
                // Unlike the queries above, this result is used without a null check.
                collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE,
                        "lastAccessedTime", null, true);
                DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) with non empty pin flags.",
                        collections.size());

                for (FilteredCollection collection : collections) {
                    if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                        // The collection's own pin is registered first. The collection is also the
                        // blocker object for every DynamicContent inside it.
                        registerPurgeBlocker(collection, collection, true);

                        DpsLog.d(DpsLogCategory.PINNING, "Re-registering purge blockers for pinned collection %s",
                                collection.getId());

                        List<ISignalingPagedChunk> chunks = collection.getChunks().getChunks();
                        for (ISignalingPagedChunk chunk : chunks) {
                            // Iterates a clone of the chunk's elements, so changes to the chunk
                            // during registration do not disturb this loop.
                            List<CollectionElement> collectionElements = chunk.getElementsClone();
                            
                            // loop through content elements
                            for (CollectionElement collectionElement : collectionElements) {
                                ContentElement contentElement = collectionElement.getContentElement();
                                if (contentElement instanceof DynamicContent) {
                                    DynamicContent dynamicContent = (DynamicContent) contentElement;
                                    registerPurgeBlocker(dynamicContent, collection, true);
                                }
                            }
                        }
                    }
                }
                
                // the system is set up and ready to go. allow the purge manager to check and start a
                // purge if necessary.
                removePurgeOperationBlocker(PurgeManager.this);
            }
        });
    }

    /**
     * Runnable that performs the purge. It
     * <ol>
     * <li>Stops if any purge operation blockers are registered
     * <li>Uses the _purgeNeeded flag to avoid repeated runs for the same request
     * <li>Determines if the _bytesConsumed is greater than _cachePurgeUpperThreshold or the disk is full
     * <li>Continues the cleanup while the consumption is above the CachePurgeLowerThreshold (or the disk is full)
     * <li>For each PURGEABLE object, Create a new PurgeOperation
     * <li>Purge the object
     * </ol>
     * 
     */
    private final Runnable _purgeRunnable = new Runnable() {
        @Override
        public void run() {
            // only one thread performs a purge at a time
            PurgeComparable comparable;
            // Locks the runnable itself, so only one purge pass runs at a time. Shorter locks on
            // the manager are taken inside, so manager-synchronized methods are not held up for a
            // whole pass.
            synchronized (this) {
                synchronized (_purgePreventers) {
                    // check that there are not any blockers on purge operations
                    if (!_purgePreventers.isEmpty()) {
                        // The request is dropped rather than deferred. Removing the last blocker
                        // calls initiatePurgeCheckIfNeeded, which requests a new run.
                        _purgeNeeded.set(false);
                        return;
                    }
                }
                
                // only continue with purge if the run is requested. we may have reached this point multiple times
                // if one thread requested the purge and obtained a lock to this runnable and then another thread
                // shortly after "sees" that there may be a purge needed but cannot get a lock.
                if (_purgeNeeded.getAndSet(false)) {
                    if (_bytesConsumed.get() > _cachePurgeUpperThreshold || _receivedDiskFullFailure.get()) {
                        DpsLog.v(DpsLogCategory.FILE_PURGE,
                                "Purge started _bytesConsumed=%d _cachePurgeUpperThreshold=%d _cachePurgeLowerThreshold=%d _receivedDiskFullFailure=%b _purgeQueue=%d",
                                _bytesConsumed.get(), _cachePurgeUpperThreshold, _cachePurgeLowerThreshold, _receivedDiskFullFailure.get(), _purgeQueue.size());

                        // Stops once usage is at or below the lower threshold, unless a disk-full
                        // failure was reported. In that case it continues until the queue is
                        // empty.
                        while ((_bytesConsumed.get() > _cachePurgeLowerThreshold || _receivedDiskFullFailure.get())
                                && !_purgeQueue.isEmpty())
                        {
                            // Polled under the manager lock so it does not interleave with the
                            // remove/add sequences in the blocker and size methods.
                            synchronized (PurgeManager.this) {
                                comparable = _purgeQueue.poll();
                            }

                            if (comparable != null) {
                                try {
                                    AbstractPurgeOperation purgeOperation = _operationFactory.createPurgeOperation(comparable.purgeable);
                                    synchronized (PurgeManager.this) {
                                        // Published under the lock so registerPurgeBlocker can
                                        // cancel this operation if its purgeable gets blocked
                                        // while purging.
                                        _purgeOperation = purgeOperation;
                                    }
    
                                    // if somehow the object is currently locked for purging, take it out of the
                                    // queue and do not delete
                                    if (comparable.isPurgeBlocked()) {
                                        _purgeOperation.cancel();
                                    } else {
                                        _purgeOperation.run();
    
                                        switch (_purgeOperation.getState()) {
                                            case FAILED:
                                                DpsLog.e(DpsLogCategory.FILE_PURGE, _purgeOperation.getThrowable(),
                                                        "Failure while purging %s", comparable.purgeable.getId());
                                                break;
                                            // COMPLETED falls through to default on purpose, so
                                            // completed purges are logged as well.
                                            case COMPLETED:
                                                synchronized (PurgeManager.this) {
                                                    _purgeablesOnDisk.remove(comparable.purgeable);
                                                }
    
                                            default:
                                                DpsLog.d(DpsLogCategory.FILE_PURGE,
                                                        "Finished purging %s with Operation state %s localStorageId=%s bytesPurged=%d",
                                                        comparable.purgeable.getId(), _purgeOperation.getState(),
                                                        comparable.purgeable.getLocalStorageId(),
                                                        _purgeOperation.getBytesPurged());
                                                break;
                                        }
    
                                        // Subtracts whatever the operation reports as purged, even
                                        // if it failed or was cancelled part way.
                                        if (_bytesConsumed.addAndGet(-_purgeOperation.getBytesPurged()) < 0) {
                                            DpsLog.w(DpsLogCategory.FILE_PURGE,
                                                    "PurgeManager._purgeRunnable _bytesConsumed < 0, reset it to 0");
                                            _bytesConsumed.set(0);
                                        }
                                    }
                                } finally {
                                    synchronized (PurgeManager.this) {
                                        _purgeOperation = null;
                                    }
                                }
                            }
                        }
                        
                        DpsLog.v(DpsLogCategory.FILE_PURGE, "Purge is completed _bytesConsumed=%d", _bytesConsumed.get());
                        // Cleared only after the loop, so a disk-full report keeps purging going
                        // until the queue is empty.
                        _receivedDiskFullFailure.set(false);
                    }
                }
            }
        }
    };

    /**
     * Adds an object that blocks a purge operation from running
     * 
     * @param blocker
     *            - an Object added to the _purgePreventers based on which the creation of PurgeOperations depend.
     */
    public void addPurgeOperationBlocker(Object blocker) {
        synchronized (_purgePreventers) {
            _purgePreventers.add(blocker);
            DpsLog.d(DpsLogCategory.FILE_PURGE,
                    "Added a purge Operation blocker. Purge Operations should not be created until all blockers are removed. Blocker: %s, New blocker count: %d",
                    blocker.getClass().getSimpleName(), _purgePreventers.size());
        }
    }

    /**
     * Removes a purge operation blocker and starts a purge check if needed.
     * 
     * @param blocker
     *            - an Object removed from the _purgePreventers based on which the creation of PurgeOperations depend.
     */
    public void removePurgeOperationBlocker(Object blocker) {
        synchronized (_purgePreventers) {
            _purgePreventers.remove(blocker);
            DpsLog.d(DpsLogCategory.FILE_PURGE,
                    "Removed a purge Operation blocker. Purge Operations should not be created until all blockers are removed. Blocker: %s, New blocker count: %d",
                    blocker.getClass().getSimpleName(), _purgePreventers.size());
            // Called while still holding _purgePreventers, so the check sees the updated blocker
            // set.
            initiatePurgeCheckIfNeeded();
        }
    }

    /**
     * This handler is responsible for handling disk full errors
     */
    public synchronized void onDiskFullFailure() {
        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge manager has been notified that the disk is full.");
        _receivedDiskFullFailure.set(true);
        initiatePurgeCheckIfNeeded();
    }

    /**
     * Initiates the PurgeRunnable if required
     */
    private void initiatePurgeCheckIfNeeded() {
        synchronized (_purgePreventers) {
            if (_purgePreventers.isEmpty()
                    && (_bytesConsumed.get() > _cachePurgeUpperThreshold || _receivedDiskFullFailure.get()))
            {
                // Only the caller that flips the flag from false to true queues the runnable.
                // Others rely on that pending run.
                if (!_purgeNeeded.getAndSet(true)) {
                    _executor.execute(_purgeRunnable);
                }
            }
        }
    }

    /**
     * Registers a PurgeBlocked object . This is useful to prevent purging of objects that are in use.
     * 
     * @param purgeable - the object PURGEABLE
     * @param blocker - the Object that blocks the purgeable from being purged.
     * @param isPinnedBlocker - <code>true</code> if the object is PINNED. <code>false</code> otherwise.
     */
    public synchronized void registerPurgeBlocker(Purgeable purgeable, Object blocker, boolean isPinnedBlocker) {
        PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);
        if (comparable == null) {
            // createPurgeComparable adds the new entry to the map and its size to the total, but
            // does not queue it. Blocked entries stay out of the queue until
            // unregisterPurgeBlocker adds them.
            comparable = createPurgeComparable(purgeable);
        } else {
            // Removed before the blocker is added, because adding it changes the entry's ordering.
            _purgeQueue.remove(comparable);
        }

        comparable.addPurgeBlocker(blocker, isPinnedBlocker);

        DpsLog.v(DpsLogCategory.FILE_PURGE,
                "Registered purge blocker. blockers: %d, pin blockers: %d, isPinnedBlocker: %b, %s: %s, blocker: %s",
                comparable.getPurgeBlockerByNonPinningCount(), comparable.getPurgeBlockerByPinningCount(),
                isPinnedBlocker, purgeable.getClass().getSimpleName(), purgeable.getId(), blocker.getClass()
                        .getSimpleName());

        // if there is a purge in progress for the same purgeable that has just been locked, cancel it
        if (_purgeOperation != null && _purgeOperation.getPurgeable() == purgeable) {
            _purgeOperation.cancel();
        }

        // when DynamicContent is pinned, its shared resources are registered as pinned purge blockers too
        if (purgeable instanceof DynamicContent && isPinnedBlocker) {
            updateSharedResourcePurgeBlockers((DynamicContent) purgeable, comparable);
        }

        // pinned content is not counted in the consumed size, so recompute it when the first pin blocker is added
        if (isPinnedBlocker && comparable.getPurgeBlockerByPinningCount() == 1) {
            updatePurgeableSize(purgeable);
        }
    }

    /**
     * Unregisters a purge blocker from a purgeable and puts it back into the purge queue once no blockers remain.
     * 
     * @param purgeable
     *            - The object PURGEABLE
     * @param blocker
     *            - the Object that blocked the purgeable from being purged.
     * @param isPinnedBlocker
     *            - <code>true</code> if the object is PINNED. <code>false</code> otherwise.
     * @param allowLastAccessedTimeUpdate
     *            - <code>true</code> Updating the LastAccessed time of an PURGEABLE object <code>false</code> otherwise.
     */
    public synchronized void unregisterPurgeBlocker(Purgeable purgeable, Object blocker, boolean isPinnedBlocker,
            boolean allowLastAccessedTimeUpdate) {
        // Any blocker needs an existing entry. An unknown purgeable only gets a warning.
        if (_purgeablesOnDisk.get(purgeable) == null) {
            DpsLog.w(DpsLogCategory.FILE_PURGE,
                    "Could not unregister purge blocker %s. No purge blockers previously registered for purgeable %s",
                    blocker, purgeable.getId());
        } else {
            PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);
            if (comparable != null && comparable.removePurgeBlocker(blocker, isPinnedBlocker)) {
                DpsLog.v(DpsLogCategory.FILE_PURGE,
                        "Unregistered purge blocker. blockers: %d, pin blockers: %d, isPinnedBlocker: %b, %s: %s, blocker: %s",
                        comparable.getPurgeBlockerByNonPinningCount(),
                        comparable.getPurgeBlockerByPinningCount(),
                        isPinnedBlocker, purgeable.getClass().getSimpleName(), purgeable.getId(), blocker.getClass()
                                .getSimpleName());

                // since a shared resource should always be downloaded in the context of a DynamicContent,
                // then "watching" of shared resource versions is only needed when the DynamicContent is
                // pinned.
                if (purgeable instanceof DynamicContent && isPinnedBlocker) {
                    updateSharedResourcePurgeBlockers((DynamicContent) purgeable, comparable);
                }

                // only update the last accessed time if it is not PINNED. Pinned items are not actually being
                // "viewed" by a user
                if (allowLastAccessedTimeUpdate && !isPinnedBlocker && !comparable.isPurgeBlockedByNonPinning()) {
                    // Only when the last non-pin blocker goes away, meaning the user stopped
                    // viewing the content.
                    comparable.updateLastAccessedTime();
                }

                if (!comparable.isPurgeBlocked()) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE,
                            "No purge blockers remain. Adding Purgeable back into purge queue %s", purgeable.getId());

                    // Re-queued only when fully unblocked. No remove comes first, because blocked
                    // entries are kept out of the queue, except for a blocker registered while the
                    // entry sits polled in a purge pass.
                    _purgeQueue.add(comparable);

                    if (isPinnedBlocker) {
                        // Removing the last pin restores the real disk size, and
                        // updatePurgeableSize then runs the purge check itself.
                        updatePurgeableSize(purgeable);
                    } else {
                        // when unpinning, updatePurgeableSize already checks for a purge.
                        //
                        // This also has to be after comparable has been re-added to the purge queue.
                        initiatePurgeCheckIfNeeded();
                    }
                }
            } else {
                DpsLog.w(DpsLogCategory.FILE_PURGE,
                        "Could not unregister purge blocker %s. This purge blocker was not previously registered for purgeable %s",
                        blocker, purgeable.getId());
            }
        }
    }

    
    /**
     * Public entry point, also used by version-change handlers. It creates a tracking entry when
     * needed, then reconciles shared resource pins for the content.
     */
    public synchronized void updateSharedResourcePurgeBlockers(DynamicContent dynamicContent){
    	
    	if (dynamicContent == null) {
            throw new IllegalArgumentException("DynamicContent must not be null");
        }
    	
    	PurgeComparable comparable = _purgeablesOnDisk.get(dynamicContent);
        if (comparable == null) {
            // Creates an untracked entry with no pin blockers, so the reconcile below can only
            // unpin.
            comparable = createPurgeComparable(dynamicContent);
        }
        
        updateSharedResourcePurgeBlockers(dynamicContent, comparable);
        
    }

    /**
     * Updates the shared resource purge blockers with the associated DynamicContent.
     * 
     * @param dynamicContent
     *            -content associated to the shared resources
     * @param purgeComparable
     *            - comparable of the DynamicContent
     */
    private synchronized void updateSharedResourcePurgeBlockers(DynamicContent dynamicContent,
            PurgeComparable purgeComparable) {
        // use the downloaded shared resources if available, otherwise fall back to the manifest JSON
        Collection<DynamicContentSharedResource> dynamicContentSharedResources = null;
        // Prefers the downloaded shared resource records. If those are missing, it uses the
        // manifest's list. With neither, nothing is changed and the old pins stay.
        if (dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS)) {
            dynamicContentSharedResources = dynamicContent.getSharedResources();
        } else {
            ManifestJsonDescriptor jsonDescriptor = dynamicContent.getManifestJson();
            if (jsonDescriptor != null) {
             dynamicContentSharedResources = jsonDescriptor.sharedResourcesMap
                            .values();
            }
        }

        if (dynamicContentSharedResources != null) {
            // make sure that we are able to unregister old purge blockers (shared resource versions may have changed
            // since the old blockers were locked)
            List<SharedResource> oldPinnedSharedResources = _pinnedSharedResources.get(dynamicContent);
            if (oldPinnedSharedResources == null) {
                oldPinnedSharedResources = new ArrayList<SharedResource>();
            }

            List<SharedResource> newPinnedSharedResources = new ArrayList<SharedResource>();

            for (DynamicContentSharedResource dynamicContentSharedResource : dynamicContentSharedResources) {
                // declared final for closure
                final UnversionedReference<SharedResource> ref = dynamicContentSharedResource.getSharedResource();
                // Pins are placed on the current version. The handler below re-runs the reconcile
                // when that version changes.
                final SharedResource sharedResource = ref.getCurrent();
                final PurgeComparable sharedResourceComparable = _purgeablesOnDisk.get(sharedResource);

                // if the dynamic content is pinned, then the sharedResources should be locked
                if (purgeComparable.isPurgeBlockedByPinning()) {
                    // The DynamicContent is the blocker, so each shared resource stays pinned
                    // while any pinned content references it.
                    registerPurgeBlocker(sharedResource, dynamicContent, true);
                    newPinnedSharedResources.add(sharedResource);

                    // watch the shared resource version, if the DynamicContent is PINNED, then any newly downloaded
                    // version will need to be pinned.
                    Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>> versionHandler;
                    // A handler is added when a version is first pinned for the content, and it
                    // removes itself on the next version change; while the content is still
                    // pinned, the reconcile it runs adds the new version's handler.
                    versionHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>() {
                        @Override
                        public void onDispatch(List<PropertyChange<UnversionedReference<SharedResource>>> changes) {
                            for (PropertyChange<UnversionedReference<SharedResource>> change : changes) {
                                // Dispatch may come from another thread, so the pin check and the
                                // reconcile run under the manager lock.
                                synchronized (PurgeManager.this) {
                                    if ("currentVersion".equals(change.getPropertyName())) {
                                        ref.getChangedSignal().remove(this);
                                        _sharedResourceUpdateHandlers.remove(this);
                                        // make sure that dynamic content is still pinned and has not been unpinned in
                                        // the meantime
                                        if (purgeComparable.isPurgeBlockedByPinning()) {
                                            DpsLog.d(DpsLogCategory.FILE_PURGE,
                                                    "Shared resource version changed on \"%s\". Updating shared resources for dynamicContent \"%s\"",
                                                    ref.getEntityId(), dynamicContent.getId());

                                            updateSharedResourcePurgeBlockers(dynamicContent);
                                        } else {
                                            DpsLog.d(DpsLogCategory.FILE_PURGE,
                                                    "Shared resource version changed. However, dynamicContent \"%s\" is no longer pinned. We will stop watching for version changes on shared resource \"%s\".",
                                                    dynamicContent.getId(), ref.getEntityId());

                                            // the dynamic content is no longer pinned, so watching for version
                                            // changes on the shared resource has stopped above
                                        }

                                    }
                                }

                            }
                        }
                    };

                    // Holding the handler in a set keeps a strong reference to it for as long as
                    // it stays registered. A version pinned by the last reconcile has its handler.
                    if (!oldPinnedSharedResources.contains(sharedResource)) {
                        _sharedResourceUpdateHandlers.add(versionHandler);
                        ref.getChangedSignal().add(versionHandler);
                    }
                } else if (sharedResourceComparable != null &&
                        sharedResourceComparable.isPurgeBlockedByPinning(dynamicContent)) {
                    // the DynamicContent is no longer pinned, remove the purge blockers
                    // from available SharedResources. NOTE: there is still an OUTSTANDING
                    // VERSION CHANGE HANDLER that was registered on ref. It handles this
                    // case by not reacting to the version change and unregistering itself.
                    unregisterPurgeBlocker(sharedResource, dynamicContent, true, false);
                    // Already released here, so the cleanup loop below must not release it a
                    // second time.
                    oldPinnedSharedResources.remove(sharedResource);
                }
            }

            // unregister any shared resources that are no longer on the dynamic content
            for (SharedResource oldPinnedSharedResource : oldPinnedSharedResources) {
                // Releases versions pinned last time that are no longer referenced now. For
                // example, if version A is replaced by B, A's pin is released here.
                if (!newPinnedSharedResources.contains(oldPinnedSharedResource)) {
                    unregisterPurgeBlocker(oldPinnedSharedResource, dynamicContent, true, false);
                    DpsLog.d(DpsLogCategory.FILE_PURGE,
                            "Detected that a version of a shared resources is no longer on dynamicContent \"%s\". Removing pinning purge blocker from \"%s\".",
                            dynamicContent.getId(), oldPinnedSharedResource.getId());
                }
            }

            // Replaced, not merged. When the content is unpinned, this stores an empty list.
            _pinnedSharedResources.put(dynamicContent, newPinnedSharedResources);
        }

    }

    /**
     * Updates the size of the PURGEABLE object based on file system calls
     * 
     * @param purgeable
     *            - the object to be purged
     */
    public synchronized void updatePurgeableSize(Purgeable purgeable) {
        PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);
        if (comparable == null) {
            comparable = createPurgeComparable(purgeable);
            // A new entry's size is added inside createPurgeComparable. Only existing entries add
            // the diff below.
            _purgeQueue.add(comparable);
        } else {
            long diff = comparable.updateSize();
            // Clamped because sizes of deleted files can make the running total drift below zero.
            if (_bytesConsumed.addAndGet(diff) < 0) {
                DpsLog.w(DpsLogCategory.FILE_PURGE,
                        "PurgeManager.updatePurgeableSize _bytesConsumed < 0, reset it to 0");
                _bytesConsumed.set(0);
            }
        }
        
        DpsLog.v(DpsLogCategory.FILE_PURGE, "Total bytes consumed by all purgeables %d", _bytesConsumed.get());

        initiatePurgeCheckIfNeeded();
    }

    /**
     * Updates the LastAccessed time of a purgeable object, adding it to the purge queue if it is not tracked yet.
     * 
     * @param purgeable
     *            - the object PURGEABLE
     * @param key
     *            - Key associated with purgeable
     */
    public synchronized void updateLastAccessedTime(Purgeable purgeable, ModificationKey key) {
        PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);
        // The time orders the queue, so a queued entry is taken out while it changes.
        boolean queued = comparable == null || _purgeQueue.remove(comparable);
        if (comparable == null) {
            comparable = createPurgeComparable(purgeable);
        }

        comparable.updateLastAccessedTime(key);
        if (queued) {
            _purgeQueue.add(comparable);
        }
    }

    /**
     * Instantiates PurgeComparable based on the Purgeable Object passed.
     * 
     * @param purgeable
     *            - the object PURGEABLE
     * @return the <code>PurgeComparable</code> object
     */
    private PurgeComparable createPurgeComparable(Purgeable purgeable) {
        PurgeComparable comparable = new PurgeComparable(purgeable);
        _purgeablesOnDisk.put(purgeable, comparable);
        // An entry that already has pin blockers is counted as zero by updateSize.
        _bytesConsumed.addAndGet(comparable.getPurgeableSize());
        return comparable;
    }

    /**
     * Nested Class implementing {@link Comparable}
     * <ol>
     * <li> Orders purgeables by blocked state and lastAccessedTime
     * <li> Provides the remove & add functionality for blockers and pin blockers
     * <li> Updates the size of the purgeable based on the file system calls.
     * </ol>
     * 
     */
    private class PurgeComparable implements Comparable<PurgeComparable> {
        public final Purgeable purgeable;
        private AtomicLong _lastAccessedTime;
        private final File _fileDir;
        private final File _cacheDir;
        private long _sizeInBytes = 0;

        private final Set<Object> _purgeBlockers = new HashSet<Object>();
        private final Set<Object> _purgePinBlockers = new HashSet<Object>();

        /**
         * The flag skips a write while one is running. That skipped update is lost until the next
         * access.
         */
        private final Runnable _updateTimeOperationRunnable = new Runnable() {
            private final AtomicBoolean _isUpdatingAccessedTime = new AtomicBoolean(false);

            @Override
            public void run() {
                if (!_isUpdatingAccessedTime.getAndSet(true)) {
                    try {
                        // Writes the newest in-memory time at run time, so several calls close
                        // together write only the latest value.
                        UpdateAccessedTimeOperation operation = _operationFactory.createUpdateAccessedTimeOperation(
                                purgeable, _lastAccessedTime.get());
                        operation.run();
                    } finally {
                        _isUpdatingAccessedTime.set(false);
                    }
                }
            }
        };

        /**
         * Creates the comparable for a purgeable and computes its current size on disk
         * 
         * @param purgeable
         *            - the object PURGEABLE
         */
        public PurgeComparable(Purgeable purgeable) {
            this.purgeable = purgeable;
            _lastAccessedTime = new AtomicLong(purgeable.getLastAccessedTime());
            _fileDir = new File(_filesDir, purgeable.getLocalStorageId());
            // The name is qualified to reach the manager's cache root, because this field shadows
            // it.
            _cacheDir = new File(PurgeManager.this._cacheDir, purgeable.getLocalStorageId());
            // Measures the size once at creation, before any blockers exist, so the first size is
            // always the real disk size.
            updateSize();
        }

        /**
         * Updates the last Accessed Time of an object (not locked)
         */
        public void updateLastAccessedTime() {
        	
            _lastAccessedTime.set(System.currentTimeMillis());
            
           _executor.execute(_updateTimeOperationRunnable);
        }

        /**
         * Updates the last Accessed time of the object
         * 
         * @param key
         *            - the modification key of the purgeable object.
         */
        public void updateLastAccessedTime(ModificationKey key) {
            long lastAccessedTime = System.currentTimeMillis();
            _lastAccessedTime.set(lastAccessedTime);

            DpsLog.v(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s",
                    purgeable.getClass().getSimpleName(), lastAccessedTime, purgeable.getId());

            purgeable.setLastAccessedTime(key, lastAccessedTime);
        }

        /**
         * Checks if the object is locked for PURGING
         * 
         * @return <code>true</code> object is locked.<code>false</code> otherwise
         */
        public synchronized boolean isPurgeBlocked() {
            return !_purgeBlockers.isEmpty() || !_purgePinBlockers.isEmpty();
        }

        /**
         * Checks if the object is LOCKED by PINNING
         * 
         * @return <code>true</code> object is pinned.<code>false</code> otherwise
         */
        public synchronized boolean isPurgeBlockedByPinning() {
            return !_purgePinBlockers.isEmpty();
        }

        /**
         * Checks if the object is locked by non-pinning blockers
         * 
         * @return <code>true</code> object has non-pinning blockers.<code>false</code> otherwise
         */
        public synchronized boolean isPurgeBlockedByNonPinning() {
            return !_purgeBlockers.isEmpty();
        }

        /**
         * 
         * @param blocker
         *            - the blocker object
         * @return <code>true</code> object is pinned and contains the blocker.<code>false</code> otherwise
         */
        public synchronized boolean isPurgeBlockedByPinning(Object blocker) {
            return _purgePinBlockers.contains(blocker);
        }

        /**
         * Provides the number of pin blockers for the PURGEABLE Object
         * 
         * @return the number of pin blockers
         */
        public synchronized int getPurgeBlockerByPinningCount() {
            return _purgePinBlockers.size();
        }

        /**
         * Provides the number of non-pin blockers for the PURGEABLE Object
         * 
         * @return the number of non-pin blockers
         */
        public synchronized int getPurgeBlockerByNonPinningCount() {
            return _purgeBlockers.size();
        }

        /**
         * Adds the blocker to the pin or non-pin blockers based on the state of pinning
         * 
         * @param blocker
         *            - the blocker object
         * @param isPinned
         *            - Pin State of the object.
         */
        public synchronized void addPurgeBlocker(Object blocker, boolean isPinned) {
            if (isPinned) {
                _purgePinBlockers.add(blocker);
            } else {
                _purgeBlockers.add(blocker);
            }
        }

        /**
         * Removes the blocker from the PURGEABLE Object
         * 
         * @param blocker
         *            - the blocker object
         * @param isPinned
         *            - Pin State of the object
         * @return <code>true</code> object is successfully removed.<code>false</code> otherwise
         */
        public synchronized boolean removePurgeBlocker(Object blocker, boolean isPinned) {
            // Removes from the set chosen by isPinned only. A blocker registered as a pin must
            // also be unregistered as a pin.
            return isPinned ? _purgePinBlockers.remove(blocker) : _purgeBlockers.remove(blocker);
        }

        /**
         * Recomputes the size of the PURGEABLE object; pinned objects count as zero
         * 
         * @return the difference between the new and the previous size
         */
        public synchronized long updateSize() {
            long fileDirSize;
            long cacheDirSize;
            // Pinned content is never purged, so it counts as zero toward the threshold.
            if (_purgePinBlockers.isEmpty()) {
                fileDirSize = _fileUtils.getDirectorySize(_fileDir);
                cacheDirSize = _fileUtils.getDirectorySize(_cacheDir);
            } else {
                fileDirSize = 0;
                cacheDirSize = 0;
            }
            
            long sizeInBytes = fileDirSize + cacheDirSize;

            // Example: previous size 300, new size 120, so this returns -180, which the caller
            // adds to _bytesConsumed.
            long diff = sizeInBytes - _sizeInBytes;
            _sizeInBytes = sizeInBytes;

            DpsLog.v(DpsLogCategory.FILE_PURGE,
                    "Updated purgeable sizes. pinned:%b, cache:%d, final:%d, total:%d - %s",
                    !_purgePinBlockers.isEmpty(), cacheDirSize, fileDirSize, _sizeInBytes, purgeable.getId());

            return diff;
        }

        /**
         * Retrieves the stored size of a PURGEABLE without opening the File System call again
         * 
         * @return stored size of the PURGEABLE Object.
         */
        public long getPurgeableSize() {
            return _sizeInBytes;
        }

        /**
         * Compares the PurgeComparable object to another
         */
        @Override
        public int compareTo(PurgeComparable another) {
            // Null sorts first, which makes this compare order asymmetric.
            if (another == null) {
                return -1;
            }

            boolean meLocked = isPurgeBlocked();
            boolean anotherLocked = another.isPurgeBlocked();
            // All blocked items compare equal, so their access times are ignored. Unblocked items
            // come first, so the queue head is the least recently accessed unblocked item.
            if (meLocked && anotherLocked) {
                return 0;
            } else if (!meLocked && anotherLocked) {
                return -1;
            } else if (meLocked && !anotherLocked) {
                return 1;
            } else {
                // Compared explicitly rather than by subtraction, which avoids overflow with
                // extreme long values.
                if (_lastAccessedTime.get() == another._lastAccessedTime.get()) {
                    return 0;
                } else if (_lastAccessedTime.get() < another._lastAccessedTime.get()) {
                    return -1;
                } else {
                    return 1;
                }
            }
        }
    }
}
