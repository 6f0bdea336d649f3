package com.bosch.kitchenexperience.droid.collectionview.pinning;

import android.app.Activity;
import android.net.NetworkInfo;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.FilteredCollection.PinState;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.Operation.DoubleStartException;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.operation.pinning.PinCollectionOperationList;
import com.bosch.kitchenexperience.droid.operation.update.EntityUpdateCheckOperation;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.Signal.Handler;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.signal.SignalFactory.SignalImpl;
import com.bosch.kitchenexperience.droid.utils.ActivityLifecycleService;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.ExceptionUtils;
import com.bosch.kitchenexperience.droid.utils.ExceptionUtils.DownloadFailureType;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.CalledFromWrongThreadException;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Responsible for queuing and pinning {@link FilteredCollection}s.
 */
@Singleton
public class PinManager
{

	/***********************************************************************
	* Private variables
	/***********************************************************************/

    /**
	 * A Map that maps entityId to the Operation corresponding to the newest collection that
	 * needs to be downloaded.
	 */
    private final Map<String, PinCollectionOperationList> _pendingPinOperationsMap = new HashMap<String, PinCollectionOperationList>();

    /**
     * The CollectionsToPin in the order they are supposed to be pinned.
     */
    private final Stack<CollectionToPin> _pendingCollectionsStack = new Stack<CollectionToPin>();

    private final Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Handler<PropertyChange<NetworkUtils>>()
    {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> change)
        {
            NetworkInfo oldValue = (NetworkInfo) change.getOldValue();
            NetworkInfo newValue = (NetworkInfo) change.getNewValue();

            // Retry only on a change from disconnected, or unknown, to connected. Other network
            // changes are ignored.
            if (     (oldValue == null || !oldValue.isConnected())
                 &&  (newValue != null && newValue.isConnected()))
            {
                DpsLog.d(DpsLogCategory.PINNING, "We're back online. Retrying pinning Operation if necessary.");
                retryPinningIfNecessary();
            }
        }
    };
    private final Handler<Activity> _activityResumedHandler = new Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity element)
        {
            // Only resuming a CollectionActivity triggers a retry.
            if (element instanceof CollectionActivity)
            {
                DpsLog.d(DpsLogCategory.PINNING, "Activity resumed. Retrying pinning Operation if necessary.");
                retryPinningIfNecessary();
            }
        }
    };

    private final OperationFactory _operationFactory;
    private final BackgroundExecutor _executor;
    private final DatabaseUtils _databaseUtils;
    private final CollectionEvents _collectionEvents;
    private final ExceptionUtils _exceptionUtils;
    private final PinUtils _pinUtils;
    private final NetworkUtils _networkUtils;
    private final SignalImpl<FilteredCollection> _operationAddedSignal;
    private final PreferencesService _preferenceService;
    private final ThreadUtils _threadUtils;

	/***********************************************************************
	* Constructors
	/***********************************************************************/

    @Inject
    public PinManager(OperationFactory operationFactory,
               BackgroundExecutor executor,
               SignalFactory signalFactory,
               NetworkUtils networkUtils,
               ActivityLifecycleService activityLifecycleService,
               DatabaseUtils databaseUtils,
               PreferencesService preferenceService,
               CollectionEvents collectionEvents,
               ExceptionUtils exceptionUtils,
               PinUtils pinUtils,
               ThreadUtils threadUtils)
    {
        _operationFactory = operationFactory;
        _executor = executor;
        _databaseUtils = databaseUtils;
        _collectionEvents = collectionEvents;
        _exceptionUtils = exceptionUtils;
        _pinUtils = pinUtils;

        _networkUtils = networkUtils;
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);

        _operationAddedSignal = signalFactory.createSignal();

        _preferenceService = preferenceService;
        _threadUtils = threadUtils;
        
        // In preflight builds, missing account info means the pinned content has no known owner,
        // so everything is purged instead of resumed.
        if (MainApplication.isPreflight() && _preferenceService.getString("PreflightAccountInfo") == null)
        {
        	// no account ID is stored for the pinned content, so we purge all pinned assets
        	unpinAllCollections();
        }
        else
        {
            // resume any pin operations that were in progress
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // get a List of the collections that have any pin state
                    final List<FilteredCollection> collections = _databaseUtils.getCollectionsWithoutPinState(
                            PinState.NONE, "lastAccessedTime", null, true);
                    DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) that have a pin state", collections.size());

                    for (FilteredCollection collection : collections)
                    {
                        // Entitlement is checked while allowing offline. The exact meaning of true
                        // is defined by FilteredCollection.
                        if (!collection.isEntitled(true))
                        {
                            unpinCollection(collection);
                        }
                        else if (collection.isPinStateSet(PinState.PIN_IN_PROGRESS)
                                    || collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT))
                        {

                            DpsLog.d(DpsLogCategory.PINNING, "Resuming pinning of FilteredCollection %s", collection.getId());
                            List<CollectionElement> collectionElements = _databaseUtils.getCollectionElementsWithContentElement(collection);

                            if (collectionElements.isEmpty())
                            {
                                // shouldn't happen but we want to continue just in case
                                DpsLog.d(DpsLogCategory.PINNING, "Failed to find a CollectionElement parent. Elements will be be downloaded "
                                        + "from first to last instead of prioritized based off of scroll position.");
                                // With a null element, download order falls back to first-to-last.
                                pinCollection(null, collection, collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT));
                            }
                            else
                            {
                                // The first element is used as the parent from which download
                                // order is prioritised.
                                pinCollection(collectionElements.get(0), collection, collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT));
                            }
                        }
                    }
                }
            });

        }
    }

	/***********************************************************************
	* Public methods
	/***********************************************************************/

    /**
     * Pauses the active collection download.
     */
    public synchronized void pauseDownloads()
    {
        // Only the top of the stack is expected to be active, so pausing it stops pin downloads.
        if (!_pendingCollectionsStack.isEmpty())
        {
            CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPin.collection.getEntityId());
            if (operation == null)
            {
                DpsLog.w(DpsLogCategory.PINNING, "Unable to pause pin Operation. Could not locate operation for FilteredCollection %s", collectionToPin.collection.getId());
            }
            else
            {
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin manager download for FilteredCollection %s", collectionToPin.collection.getId());
                operation.pause();
            }
        }
        else
        {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received pause request. Nothing to pause in pin manager.");
        }
    }

    /**
     * Resumes the active collection download.
     */
    public synchronized void resumeDownloads()
    {
        if (!_pendingCollectionsStack.isEmpty())
        {
            CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPin.collection.getEntityId());
            if (operation == null)
            {
                DpsLog.w(DpsLogCategory.PINNING, "Unable to resume pin Operation. Could not locate operation for FilteredCollection %s", collectionToPin.collection.getId());
            }
            else
            {
                DpsLog.d(DpsLogCategory.PINNING, "Resuming pin manager download for FilteredCollection %s", collectionToPin.collection.getId());
                operation.resume();
            }
        }
        else
        {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received resume request. Nothing to resume in pin manager.");
        }
    }

    /**
     * This will check for updates before pinning the collection. Must not be called on the main thread.
     * @param collectionElementToPin the element the collection is pinned from
     * @param collectionToPin a reference to the collection to pin; its latest version is pinned after the update check.
     * @param isSilent true if the collection should be silently pinned
     * @return The pin Operation that was created or found to already be pinning the collection, or null if the collection can't be pinned.
     */
    public PinCollectionOperationList checkForUpdateAndPinCollection(final CollectionElement collectionElementToPin, final UnversionedReference<FilteredCollection> collectionToPin, final boolean isSilent)
    {
        // The update check blocks on waitForCompletion, so calling this on the main thread would
        // freeze the UI.
        if (_threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("We should not perform updates on the main thread.");
        }
        EntityUpdateCheckOperation updateCheckOperation = collectionToPin.checkForUpdate();

        try
        {
            updateCheckOperation.resume();
            updateCheckOperation.waitForCompletion();
        }
        catch (Exception e)
        {
            // A failed update check is only logged. The pin still proceeds with whatever getLatest
            // returns.
            DpsLog.e(DpsLogCategory.PINNING, e);
        }

        FilteredCollection newCollection = collectionToPin.getLatest();

        // we want to pin the collection if we can. if for any reason we can't, we should not pin it nor add it to the manager
        PinCollectionOperationList rv = null;
        // Entitlement may use cached data when offline. Returning null tells the caller that
        // nothing was queued.
        if (newCollection.isPinnable() && newCollection.isEntitled(!_networkUtils.isOnline()))
        {
            rv = pinCollection(collectionElementToPin, newCollection, isSilent);
        }
        else
        {
            DpsLog.e(DpsLogCategory.PINNING, "Attempting to pin a collection the user is not allowed to.");
        }

        return rv;
    }

	/**
	 * Pins a {@link FilteredCollection}, meaning the assets will be guaranteed available to use when
	 * the device has no internet connection.  This will add the collection to the top of a download stack, pausing
	 * the download that was previously at the top.  When the active download completes, the next collection in the
	 * stack will be resumed.  If a collection that is already in the stack is pinned again, it will jump to the top
	 * of the stack; if its download had failed, a new download operation is created for it.
	 * @param collectionElementToPin the element the collection is pinned from
	 * @param collection the collection to pin
     * @param isSilent true if the collection should be silently pinned
	 * @return The pin Operation that was created or found to already be pinning the collection.
	 */
	public synchronized PinCollectionOperationList pinCollection(final CollectionElement collectionElementToPin, final FilteredCollection collection, final boolean isSilent)
	{
		String collectionId = collection.getId();
        DpsLog.i(DpsLogCategory.PINNING, "Requesting FilteredCollection become pinned: %s", collectionId);

        // get the data stored in our maps for this collection, if it exists
        CollectionToPin collectionToPin = null;
        PinCollectionOperationList pinOperation = null;
        int indexOfCollectionToPin;
        // Walk from the top of the stack down so the most recently requested entry for this
        // entityId is met first. An older version with the same entityId is removed in place,
        // which is safe because the index only moves downward.
        for (indexOfCollectionToPin = _pendingCollectionsStack.size() - 1; indexOfCollectionToPin >= 0; indexOfCollectionToPin--)
        {
            CollectionToPin tmpCollectionToPin = _pendingCollectionsStack.get(indexOfCollectionToPin);
            String entityId = tmpCollectionToPin.collection.getEntityId();
            if (entityId != null && entityId.equals(collection.getEntityId()))
            {
                // Identity, not equals: only this exact FilteredCollection instance counts as
                // already pending. A different object with the same entityId is treated as an
                // older version and is cancelled.
                if (tmpCollectionToPin.collection == collection)
                {
                    collectionToPin = tmpCollectionToPin;
                    pinOperation = _pendingPinOperationsMap.get(entityId);
                    DpsLog.d(DpsLogCategory.PINNING, "Found matching FilteredCollection at index %d for FilteredCollection %s", indexOfCollectionToPin, collectionId);
                    if (pinOperation == null)
                    {
                        DpsLog.w(DpsLogCategory.PINNING, "Found a matching FilteredCollection but not a matching Operation when trying to pin FilteredCollection %s", collectionId);
                    }

                    break;
                }
                else
                {
                    // We are pinning a different collection with the same entityId. Cancel and remove the older collection from the stack.
                    DpsLog.d(DpsLogCategory.PINNING, "We're pinning a different collection that has the same entityId. Cancelling other version before pinning this version. ENTITY_ID:\"%s\", OLD:\"%s\", NEW:\"%s\"",
                             entityId, tmpCollectionToPin.collection.getId(), collection.getId());

                    // only the newest version of the collection is pinned, so just cancel the older version
                    // and remove it from the stack and the map
                    _pendingCollectionsStack.remove(indexOfCollectionToPin);
                    // The map is keyed by entityId, so at most one pin Operation exists per
                    // entity. Removing it here keeps the map and the stack in step before the new
                    // version is pushed.
                    Operation operationToRemove = _pendingPinOperationsMap.remove(entityId);
                    if (operationToRemove != null)
                    {
                        operationToRemove.cancel();
                    }
                }
            }
        }

        // if collectionToPin != null, pinOperation can still be null
        FilteredCollection collectionToPause = null;
        boolean createdOperation = false;
        boolean startedOperation = false;
        // A stack entry without an Operation falls through to the fresh-pin branch. That branch
        // pushes a second CollectionToPin for the same instance and creates a new Operation.
        if (collectionToPin != null && pinOperation != null)
        {
            // check whether the requested collection is already at the top of the stack
            boolean requestedCollectionIsAtTheTopOfTheStack = _pendingCollectionsStack.peek().collection == collectionToPin.collection;

            // pause the current top of the stack and move the requested collection to the top
            if (!requestedCollectionIsAtTheTopOfTheStack) {
                // Remember the previous top before reordering, because after the push peek()
                // returns the requested collection.
                collectionToPause = _pendingCollectionsStack.peek().collection;
                // Remove by index before pushing, so the collection appears exactly once in the
                // stack. Example: stack [A, B, C] with B requested becomes [A, C, B], and C is
                // paused.
                _pendingCollectionsStack.remove(indexOfCollectionToPin);
                _pendingCollectionsStack.push(collectionToPin);
            }

            // if the Operation failed, we will remove it from the download queue and try again
            if (pinOperation.getState() == OperationState.FAILED)
            {
                DpsLog.d(DpsLogCategory.PINNING, "Matching Operation previously failed to pin. Creating a new Operation for collection %s", collectionId);
                // operation previously failed, so we will start it again with a new Operation
                _pendingPinOperationsMap.remove(collectionToPin.collection.getEntityId());
                createdOperation = true;
                startedOperation = true;
            }
            else
            {
                // resume it.  if it's not at the top of the stack, then it will be paused, but resuming it will
                // put it back in the queue with a high priority and ensure it has an active status
                DpsLog.d(DpsLogCategory.PINNING, "Resuming Operation with state %s and was not at the top of the stack for collection %s", pinOperation.getState(), collectionId);
                // Resuming is also right when the collection was already on top. A paused or
                // waiting Operation then becomes active again.
                pinOperation.resume();
            }
        }

        // the collection has not been requested yet, so we will perform a fresh pin operation for it
        else
        {
            DpsLog.d(DpsLogCategory.PINNING, "Matching Operation was not found in the stack. Starting a new pin Operation for collection %s", collectionId);
	        // Built with the caller's element and silence flag. A collection that is re-pinned
	        // keeps the flags stored in its existing CollectionToPin.
	        collectionToPin = new CollectionToPin(collectionElementToPin, collection, isSilent);

	        // if there is a current operation, pause it (this will do nothing if the queue is empty)
	        if (!_pendingCollectionsStack.isEmpty())
	        {
	            collectionToPause = _pendingCollectionsStack.peek().collection;
	        }

	        // Create a new pin operation for this collection to be added to the queue
	        _pendingCollectionsStack.push(collectionToPin);

            createdOperation = true;
            startedOperation = true;

            // start listening to network state changes
            _networkUtils.monitorNetworkState(this);
        }

        // pause the operation that was previously at the top of the stack
        if (collectionToPause != null)
        {
        	PinCollectionOperationList operationToPause = _pendingPinOperationsMap.get(collectionToPause.getEntityId());
            if (operationToPause != null)
            {
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin Operation from collection %s", operationToPause.getCollection().getId());
            	operationToPause.pause();
            }
            else
            {
                DpsLog.w(DpsLogCategory.PINNING, "We have a collection to pause but an Operation was not found for collection %s", collectionToPause.getId());
            }
        }

        // now that we are sure we are not already downloading this collection, start the download
        if (createdOperation)
        {
        	DpsLog.d(DpsLogCategory.PINNING, "Starting a new silent=%b pin Operation for collection %s", isSilent, collectionId);

            // The Operation is built from the parameters, not from collectionToPin. On the
            // failed-retry path the new Operation therefore uses this call's element and isSilent.
            pinOperation = _operationFactory.createPinCollectionOperationList(collectionElementToPin, collection, isSilent);

            final CollectionToPin pendingCollectionToPin = collectionToPin;
            pendingCollectionToPin.setOperation(pinOperation, new Handler<Operation<OperationProgress>>() {

                @Override
                public void onDispatch(Operation<OperationProgress> operation)
                {
                    // The handler runs on whatever thread removes the Operation. Locking the
                    // manager keeps the map and stack checks consistent with pinCollection and
                    // unpinCollection.
                    synchronized (PinManager.this)
                    {
                        Operation correctOperation = _pendingPinOperationsMap.get(collection.getEntityId());
                        // Stale Operations are ignored here, for example one that was cancelled
                        // and replaced because a newer version took its entityId slot. This keeps
                        // an old completion from removing the current entry.
                        if (correctOperation == operation)
                        {
                            OperationState state = operation.getState();

                            // We want to keep the operation in the map as long as it is still recoverable. Otherwise it should be cleared from the map.
                            // This includes FAILED operations that are waiting for network connectivity.
                            boolean pinnedWithError = collection.isPinStateSet(PinState.PINNED_WITH_ERROR);
                            // A failure without PINNED_WITH_ERROR is treated as recoverable, for
                            // example lost network. The entry stays in the stack and map so that
                            // reconnecting, resuming the activity or pinning again can retry it.
                            if (state == OperationState.FAILED && !pinnedWithError)
                            {
                                // keep the Map intact so that we will reuse the failed Operation if we try to pin again
                                DpsLog.w(DpsLogCategory.PINNING, "Pin Operation failed. Keeping Operation to retry later for collection %s", collectionId);
                            }
                            else
                            {
                                if (pinnedWithError)
                                {
                                    DpsLog.e(DpsLogCategory.PINNING, operation.getThrowable(), "Pin Operation failed with an unrecoverable error. We won't retry this download.");
                                }
                                else
                                {
                                    DpsLog.d(DpsLogCategory.PINNING, "Pin Operation completed with state %s for collection %s", state, collectionId);
                                }

                                // This can start the next pin through pinCollection. That re-entry
                                // works because the monitor is reentrant and the lock is already
                                // held.
                                removeCollectionAndBeginNextPinInStack(collection);
                            }

                            // Silent pins never post notifications or analytics events, but the
                            // notification display below is still refreshed.
                            if (!pendingCollectionToPin.isSilent)
                            {
                                // track download complete event
                                if (state == OperationState.COMPLETED)
                                {
                                    _collectionEvents.trackDownloadCompleteByPinning(collection);
                                    _pinUtils.showDownloadCompletedNotification(collection);
                                }
                                // track download terminated event
                                else if (state == OperationState.FAILED)
                                {
                                    // The failure classification picks both the notification text
                                    // and the analytics event. FULL_DISK reuses the not-found
                                    // notification.
                                    DownloadFailureType failureType = _exceptionUtils.getDownloadFailureType(operation.getThrowable());
                                    switch (failureType)
                                    {
                                        case NETWORK:
                                            _pinUtils.showDownloadFailedNoInternetNotification(collection);
                                            break;
                                        case FULL_DISK:
                                            // treat full disk failure as a not found but with different analytics event
                                            _pinUtils.showDownloadFailedContentNotFoundNotification(collection);
                                            _collectionEvents.trackDownloadTerminatedByNoStorage(collection);
                                            break;
                                        case OTHER:
                                            _pinUtils.showDownloadFailedContentNotFoundNotification(collection);
                                            _collectionEvents.trackDownloadTerminatedByError(collection);
                                            break;
                                        default:
                                            DpsLog.e(DpsLogCategory.PINNING, "Unhandled failure type \"%s\". %s", failureType, collectionId);
                                            break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            DpsLog.w(DpsLogCategory.PINNING, "Operation completed but was not found in the pending Operations map. %s", collectionId);
                        }

                        PinNotificationService.updateNotificationDisplay();
                    }
                } }, new Handler<Operation<OperationProgress>>()
                {
                    @Override
                    public void onDispatch(Operation<OperationProgress> operation)
                    {
                        OperationState state = operation.getState();
                        switch (state)
                        {
                            case ACTIVE:
                                PinNotificationService.updateNotificationDisplay();
                                break;
                            default:
                                break;
                        }
                    }
                }, new Handler<Operation<OperationProgress>>()
                {
                    @Override
                    public void onDispatch(Operation<OperationProgress> operation)
                    {
                        PinNotificationService.updateNotificationProgress();
                    }
                }
            );

            // add this item to the map and dispatch our signal for anyone interested
            _pendingPinOperationsMap.put(collection.getEntityId(), pinOperation);
            // Dispatched while holding the manager lock, possibly on a background thread.
            // Listeners must not block on this manager from another thread.
            _operationAddedSignal.dispatch(collection);

            // create new operation, so start it
            if (startedOperation) {
            	try
            	{
            		// start() is only valid once per Operation. A fresh Operation is always
            		// created before this point, so a DoubleStartException points to a broken
            		// invariant.
            		pinOperation.start();
            	}
            	catch (DoubleStartException e)
            	{
            		DpsLog.wtf(DpsLogCategory.PINNING, "Double starting a newly created Operation.");
            	}
            }
        }

        return pinOperation;
	}

    /**
     * Pins the new collection if the old collection was pinned.
     * @param collectionElementToPin the element the collection is pinned from
     * @param oldCollection the old version of the collection
     * @param newCollection the new version of the collection
     * @return The pin Operation that was started or null if no Operation was started.
     */
    public Operation pinUpdatedCollectionIfNecessary(CollectionElement collectionElementToPin, FilteredCollection oldCollection, FilteredCollection newCollection)
    {
        // Pin the new version only if the old collection has a pin state.
        if (!oldCollection.isPinStateSet(PinState.NONE))
        {
            DpsLog.d(DpsLogCategory.PINNING, "Old version of the collection had a pin state set. %s - %s", oldCollection.getEntityId(), oldCollection.getLocalStorageId());
            if (newCollection.isPinnable())
            {
                DpsLog.d(DpsLogCategory.PINNING, "New version of the collection is pinnable. Pinning new version. %s - %s", newCollection.getEntityId(), newCollection.getLocalStorageId());

                // A pinned or silently pinning old version leads to a silent pin of the new
                // version. A pin that was in progress in the foreground stays visible.
                boolean isSilentOperation = oldCollection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT) || oldCollection.isPinStateSet(PinState.PINNED);
                return PinManager.this.pinCollection(collectionElementToPin, newCollection, isSilentOperation);
            }
            else
            {
                // The new version can't be pinned, so we unpin the old version.
                DpsLog.d(DpsLogCategory.PINNING, "New version of the collection is NOT pinnable. Unpinning old version. newVersion = %s - %s", newCollection.getEntityId(), newCollection.getLocalStorageId());
                unpinCollection(oldCollection);
            }
        }

        return null;
    }

    /**
     * Unpins a {@link FilteredCollection}, cancelling its pending pin Operation first if there is one.
     * @param collection the collection to unpin
     * @return The Operation used to perform the unpin.
     */
    public Operation unpinCollection(final FilteredCollection collection)
    {
        DpsLog.i(DpsLogCategory.PINNING, "Requesting collection become unpinned: %s", collection.getId());

        // If the collection was pinning, then the pin must be cancelled before unpinning.
        synchronized (this) {
            // The cancel and stack removal happen under the lock, but the unpin Operation is
            // resumed outside it.
            if (_pendingPinOperationsMap.containsKey(collection.getEntityId())) {
                PinCollectionOperationList pinOperation = _pendingPinOperationsMap.get(collection.getEntityId());
                pinOperation.cancel();
                // If the cancelled collection was in the stack, this also starts the next pending
                // pin.
                removeCollectionAndBeginNextPinInStack(collection);
            }
        }
        Operation unpinOperation = collection.getOrCreateUnpinOperation();
        unpinOperation.resume();
        return unpinOperation;
    }

    /**
     * This will unpin all versions of the given collection, i.e. all the collections that have the same entity id.
     * @param fc representative of the collections we want to unpin
     * @param isUserInitiated true if the unpin was requested by the user
     * @return Operation unpin operation
     */
    public Operation unpinAllCollectionVersions(FilteredCollection fc, final boolean isUserInitiated)
    {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing all collections with entityId=%s", fc.getEntityId());
        Operation unpinOperation = _operationFactory.createUnpinCollectionOperationList(fc, isUserInitiated);
        unpinOperation.resume();

        return unpinOperation;
    }

    /**
     * This will unpin ALL collections that have a pin state.
     * In preflight builds, the Adobe ID of the current user is stored afterwards as the owner of the pinned content.
     */
    public void unpinAllCollections()
    {
    	DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing all collections");

        // The stored owner is cleared straight away and is only set again after the background
        // unpin loop ends. An early return or an exception leaves it null, which forces a purge on
        // the next preflight start.
        _preferenceService.setString("PreflightAccountInfo", null);

    	_executor.execute(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			final List<FilteredCollection> allPinnableCollections = _databaseUtils.getCollectionsWithoutPinState(PinState.NONE, "lastAccessedTime", null, true);
    			for (FilteredCollection collection : allPinnableCollections)
    			{
    				// The query already excludes PinState.NONE, so this check is a second guard.
    				if (!collection.isPinStateSet(PinState.NONE))
    				{
    					// collection should be pruned as it has some state which should be covered by this impending unpin operation
                        unpinCollection(collection);
    				}
    			}

                // in preflight builds, remember which account the pinned content belongs to
    			if (MainApplication.isPreflight())
    			{
    				AdobeAuthUserProfile profile = AdobeUXAuthManager.getSharedAuthManager().getUserProfile();

   					// With no signed-in profile, no owner is stored, so the next preflight start
   					// purges again.
   					if (profile != null)
		            {
   						_preferenceService.setString("PreflightAccountInfo", profile.getAdobeID());
		            }
    			}
    		}
    	});
    }

    /**
     * Unpins all collections that the current account isn't entitled to.
     */
    public void unpinNonEntitledCollections()
    {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing collections that are not entitled");

        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final List<FilteredCollection> allPinnableCollections = _databaseUtils.getCollectionsWithoutPinState(PinState.NONE, "lastAccessedTime", null, true);
                for (FilteredCollection collection : allPinnableCollections)
                {
                    if (!collection.isEntitled())
                    {
                        unpinCollection(collection);
                    }
                }
            }
        });

    }

    /**
     * Removes the collection from the _pendingCollectionsStack and starts the next collection in the stack.
     * @param collectionToRemove collection to remove
     */
    private synchronized void removeCollectionAndBeginNextPinInStack(FilteredCollection collectionToRemove)
    {
        // The map entry is removed unconditionally by entityId, even when the instance is not in
        // the stack. That can drop an Operation that belongs to a different version with the same
        // entityId.
        _pendingPinOperationsMap.remove(collectionToRemove.getEntityId());

        // we will start the next collection in the stack only if collectionToRemove was found in the stack
        boolean shouldStartTheNextCollection = false;

        // since the failed version of the Operation is being kept, we have to manually ensure we're removing the collection/op from the stack/map
        int i;
        // Matching is by instance identity, the same as in pinCollection.
        for (i=0; i<=_pendingCollectionsStack.size()-1; i++)
        {
            CollectionToPin ctp = _pendingCollectionsStack.get(i);
            if (ctp.collection == collectionToRemove)
            {
                _pendingCollectionsStack.remove(ctp);
                shouldStartTheNextCollection = true;
                break;
            }
        }

        // Only a real removal restarts the next entry. A removal that found nothing still leaves
        // the current top running untouched.
        if (!_pendingCollectionsStack.isEmpty())
        {
            CollectionToPin nextCTP = _pendingCollectionsStack.peek(); // we already removed the collection
            Operation nextOp = _pendingPinOperationsMap.get(nextCTP.collection.getEntityId());
            if (nextOp != null)
            {
                // start the next item in the queue
                if (shouldStartTheNextCollection)
                {
                    DpsLog.d(DpsLogCategory.PINNING, "Resuming or retrying next pin operation in the stack for collection %s", nextCTP.collection.getId());
                    // The next entry is re-pinned rather than resumed. A FAILED Operation is
                    // replaced and any other state is resumed, and the entry is already on top, so
                    // it is not reordered.
                    pinCollection(nextCTP.collectionElement, nextCTP.collection, nextCTP.isSilent);
                }
                else
                {
                    DpsLog.d(DpsLogCategory.PINNING, "Not resuming next pin operation in the stack because the collection to remove was not found - collection %s", nextCTP.collection.getId());
                }
            }
            else
            {
                DpsLog.w(DpsLogCategory.PINNING, "Next operation in the stack did not match an existing Operation - collection %s", nextCTP.collection.getId());
            }
        }

        else
        {
            // Network monitoring is only needed while pins are pending. It is paired with
            // monitorNetworkState in pinCollection.
            _networkUtils.stopMonitoringNetworkState(this);
            DpsLog.d(DpsLogCategory.PINNING, "Pin stack is empty. Done downloading pinned collections.");
        }
    }

    /**
     * The signal that is dispatched with the FilteredCollection's whose operations were created.
     *
     * The signal may be dispatched from a background thread, so you will probably need to call "runOnUIThread" on it.
     * @return the created signal
     */
    public Signal<FilteredCollection> getOperationAddedSignal()
    {
        return _operationAddedSignal;
    }

    /**
     * gets the pin operation for the collection, if available
     */
    public synchronized PinCollectionOperationList getPinOperation(final FilteredCollection collection)
    {
        PinCollectionOperationList op = _pendingPinOperationsMap.get(collection.getEntityId());
        // This only returns the Operation if it belongs to this exact version. Another version
        // with the same entityId gets null.
        return (op != null && op.getCollection() == collection) ? op : null;
    }

    /**
     * gets the collection at the top of the pin stack, if available and it's not silent
     */
    public synchronized CollectionToPin getTopPinCollection()
    {
    	CollectionToPin ctp = null;

    	if (!_pendingCollectionsStack.isEmpty())
    	{
    		ctp = _pendingCollectionsStack.peek();
    		if (ctp.isSilent)
    		{
    			// silent pins are not reported
    			ctp = null;
    		}
    	}

    	return ctp;
    }

    /**
     * This makes a clone of the pending collections stack.
     * It removes silent downloads from the clone, so it will only contain non-silent collections to download.
     * You should not use this to access Operations in the Stack because there is no guarantee that the Operations will exist in the map.
     */
    synchronized Stack<CollectionToPin> getPendingCollectionsClone()
    {
        // This is a shallow clone. The CollectionToPin objects are shared, and only the stack
        // structure can be changed safely.
        Stack<CollectionToPin> toReturn = (Stack<CollectionToPin>)_pendingCollectionsStack.clone();

        // remove silent "collections to pin" from the clone so we won't update notification progress for them
        Iterator<CollectionToPin> iter = toReturn.iterator();
        while(iter.hasNext())
        {
            CollectionToPin ctp = iter.next();
            if (ctp.isSilent)
            {
                iter.remove();
            }
        }

        return toReturn;
    }

    /**
     * Only the top entry is retried, and only when it is FAILED. Lower entries are reached later
     * through removeCollectionAndBeginNextPinInStack.
     */
    private synchronized void retryPinningIfNecessary()
    {
        if (!_pendingCollectionsStack.isEmpty())
        {
            // retry downloading the collection at the top of the stack if its pin operation failed
            CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            Operation pinOperation = _pendingPinOperationsMap.get(collectionToPin.collection.getEntityId());
            if (pinOperation != null && pinOperation.getState() == OperationState.FAILED)
            {
                pinCollection(collectionToPin.collectionElement, collectionToPin.collection, collectionToPin.isSilent);
            }
        }
    }

    /**
     * Gets the download percentage of the collection, where a double between 0.0 and 1.0 correspond to the completion percentage of the download.
     * @param collection the collection we want the download percent for
     * @return the download percentage of the collections that are currently being pinned. If the collection is not currently being pinned, this will return 0.0.
     */
    public double getDownloadPercent(FilteredCollection collection)
    {
        double downloadProgress = 0.0;

        // if the collection is fully downloaded, we may not have an operation, in which case we definitely want to return 1.0 for downloadProgress
        boolean isPinVerified = collection.isPinStateSet(PinState.PINNED) || collection.isPinStateSet(PinState.PINNED_WITH_ERROR);
        if (isPinVerified)
        {
            downloadProgress = 1.0;
        }

        // try getting the operation corresponding to this collection.  It's okay if it's not being downloaded or if the operation hasn't started, since this means
        // it's in a waiting state, and it won't have any progress associated with it anyways
        else
        {
        	PinCollectionOperationList async = getPinOperation(collection);

            if (async != null)
            {
                OperationProgress progress = async.getProgress();
                if (progress != null)
                {
                    downloadProgress = progress.getProgressPercent();
                }
            }
        }

        return downloadProgress;
    }

    /**
     * Gets the download progress state of the collection {@code collection}.
     * @param collection the collection we want the progress state for
     * @return the download progress state of {@code collection} as represented by the {@link PinProgressState} type
     */
    public PinProgressState getProgressState(FilteredCollection collection)
    {
        PinProgressState progressState = PinProgressState.NONE;

        boolean isPinVerified = collection.isPinStateSet(PinState.PINNED) || collection.isPinStateSet(PinState.PINNED_WITH_ERROR);
        if (isPinVerified)
        {
            progressState = PinProgressState.DOWNLOAD_COMPLETE;
        }
        else
        {
            Operation pinOperation = getPinOperation(collection);
            if (pinOperation != null)
            {
                switch (pinOperation.getState())
                {
                case ACTIVE:
                // COMPLETED is shown as active because the pin state is only set to PINNED once
                // completion has been processed.
                case COMPLETED:
                    return PinProgressState.DOWNLOAD_ACTIVE;
                case INITIALIZED:
                case CANCELLED:
                case PAUSED:
                case FAILED:
                    return PinProgressState.DOWNLOAD_PAUSED;
                default:
                    break;
                }
            }

            // A persisted in-progress state with no Operation is reported as paused, not NONE.
            if (collection.isPinStateSet(PinState.PIN_IN_PROGRESS) || collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT))
            {
                // We will consider collections that are in progress with no backing Operation to be paused.
                DpsLog.w(DpsLogCategory.PINNING, "Collection download is in progress for a collection that the PinManager has not created an operation for. %s", collection.getEntityId());
                return PinProgressState.DOWNLOAD_PAUSED;
            }
        }

        return progressState;
    }

    /**
     * see {@link #getCollectionVersionsThatCanBeUnpinned(String)} with null entityId
     */
    public Set<FilteredCollection> getCollectionsThatCanBeUnpinned()
    {
    	return getCollectionVersionsThatCanBeUnpinned(null);
    }

    /**
     * Gets all the collections in the database that can be unpinned, and from the PinManager.
     * There can be collections in the PinManager that do not get stored in the database, and this will return all those collections also.
     * @param entityId optional filter identifying all collections that have the same entityId. If null is passed, all collections are returned
     * @return a {@code Set} of all the collections that can be unpinned
     */
    public Set<FilteredCollection> getCollectionVersionsThatCanBeUnpinned(String entityId)
    {
		// get a list of all downloaded FilteredCollection objects
		List<FilteredCollection> filteredDatabaseCollections = _databaseUtils.getCollectionsWithoutPinState(PinState.NONE, "lastAccessedTime", entityId, true);

        // convert the list to a set and add all the collections from the PinManager
        Set<FilteredCollection> filteredDatabaseCollectionsSet = new HashSet<FilteredCollection>(filteredDatabaseCollections);
		DpsLog.d(DpsLogCategory.PINNING, "Found %d database collections that can be unpinned. entityId=%s", filteredDatabaseCollectionsSet.size(), entityId);
		// The database read runs without the lock. Only the stack walk needs it. Set membership
		// depends on FilteredCollection equality.
		synchronized (PinManager.this)
		{
			for (CollectionToPin ctp : _pendingCollectionsStack)
			{
                // add the collection only if it has the same entityId as the one requested
			    if (entityId == null || entityId.equals(ctp.collection.getEntityId()))
			    {
    				 if (filteredDatabaseCollectionsSet.add(ctp.collection))
    				 {
    		             DpsLog.d(DpsLogCategory.PINNING, "Added PinManager collection that can be unpinned. id=%s", ctp.collection.getId());
    				 }
			    }
			}
		}
        DpsLog.d(DpsLogCategory.PINNING, "Found %d total collections that can be unpinned. entityId=%s", filteredDatabaseCollectionsSet.size(), entityId);

		return filteredDatabaseCollectionsSet;
    }

    /***********************************************************************
     * Inner classes
     /***********************************************************************/

    /*package*/ static class CollectionToPin
    {
        private PinCollectionOperationList _operation = null;
        private Handler<Operation<OperationProgress>> _removedHandler = null;
        private Handler<Operation<OperationProgress>> _stateChangedHandler = null;
        private Handler<Operation<OperationProgress>> _progressChangedHandler = null;

        public final CollectionElement collectionElement;
        public final FilteredCollection collection;
        final boolean isSilent;

        CollectionToPin(CollectionElement collectionElement, FilteredCollection collection, boolean isSilent)
        {
            this.collectionElement = collectionElement;
            this.collection = collection;
            this.isSilent = isSilent;
        }

        /**
         * Set the Operation corresponding to the collection and add the handlers.
         * @param operation Operation corresponding to the collection
         * @param removedHandler Handler for when the Operation gets removed
         * @param stateChangeHandler Handler for when the Operation's state changes
         * @param progressChangedHandler Handler for when the Operation's progress changes
         */
        synchronized public void setOperation(PinCollectionOperationList operation, Handler<Operation<OperationProgress>> removedHandler, Handler<Operation<OperationProgress>> stateChangeHandler, Handler<Operation<OperationProgress>> progressChangedHandler)
        {
            // store the operation
            _operation = operation;

            // save the handler and add it to the listener
            _removedHandler = removedHandler;
            // The handlers are stored so that the CollectionToPin keeps references to them
            // alongside the Operation.
            _operation.getRemovedSignal().add(_removedHandler);

            // save the handler and add it to the listener
            _stateChangedHandler = stateChangeHandler;
            _operation.getStateChangeSignal().add(_stateChangedHandler);

            _progressChangedHandler = progressChangedHandler;
            _operation.getProgressSignal().add(_progressChangedHandler);
        }

        synchronized public PinCollectionOperationList getOperation()
        {
        	return _operation;
        }
    }

}
