/*
 * Drives one collection screen: it resolves the publication, the collection to show and the drawer
 * collection from a LoadAt request, runs setup checks on the background executor, then builds a
 * horizontally paging scroll view with one child controller per viewable element.
 * updateDisplayIfNecessary is the re-entrant hub: it returns true while setup is pending and, once
 * the models exist, creates the CollectionContext, the paywall or the scroll view. Scroll changes
 * go from the scroll view to the scroll position manager and come back through a signal handler
 * that re-indexes controllers and recomputes lifecycle windows. Static flags share
 * application-level setup progress across controller instances.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.CollectionFragment;
import com.bosch.kitchenexperience.droid.collectionview.paywall.PaywallView;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.collectionview.view.CollectionView;
import com.bosch.kitchenexperience.droid.collectionview.view.SplashScreenView;
import com.bosch.kitchenexperience.droid.content.MediaPlaybackManager;
import com.bosch.kitchenexperience.droid.content.MemoryManager;
import com.bosch.kitchenexperience.droid.content.ScrollView2D;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementException;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.CollectionScrollPosition;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationManager;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.operation.OperationTaskType;
import com.bosch.kitchenexperience.droid.operation.RefreshOffersOperation;
import com.bosch.kitchenexperience.droid.operation.collection.CollectionLoadElementsOperation;
import com.bosch.kitchenexperience.droid.operation.collection.CollectionLoadMoreElementsOperation;
import com.bosch.kitchenexperience.droid.operation.download.ApplicationDownloadManager;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;
import com.bosch.kitchenexperience.droid.operation.exceptions.OperationException;
import com.bosch.kitchenexperience.droid.operation.refresh.EntityRefreshOperation;
import com.bosch.kitchenexperience.droid.operation.update.CollectionSharedResourceUpdateCheckOperationCreator;
import com.bosch.kitchenexperience.droid.operation.update.EntityUpdateCheckOperation;
import com.bosch.kitchenexperience.droid.operation.update.PublicationUpdateCheckOperation;
import com.bosch.kitchenexperience.droid.placeholder.peekaboo.PeekabooManager;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.bosch.kitchenexperience.droid.utils.DpsIterator;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.CalledFromWrongThreadException;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;
import com.bosch.kitchenexperience.droid.webview.DpsCordovaWebViewFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Controller for CollectionView/fragment.
 */
public class CollectionViewController implements ScrollView2D.ScrollListener {

    /**
     * Count of WindowLocation constants. It sizes _controllerAtWindowLocation, and the
     * memory-estimate loops index that array by ordinal, so ordinal order is the order in which
     * memory is handed out.
     */
    private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;

    // static to cache items between activities
    private static boolean _hasInitialApplicationRunnableBeenRequested = false;
    /**
     * Set by _initialApplicationLevelRunnable on a background thread. Until it is true,
     * updateDisplayIfNecessary returns true and goes no further. The requested flag above ensures
     * only the first controller in the process schedules that runnable. Because both flags are
     * static, later controller instances skip the entitlement fetch once it has completed.
     */
    private static boolean _hasInitialApplicationRunnableCompleted = false;
    /**
     * Starts true, so the first updateDisplayIfNecessary in the process schedules a restore of
     * purchases. _restorePurchasesRunnable sets it back to true only on IOException, so an
     * EntitlementException is logged and not retried.
     */
    private static final AtomicBoolean _needsRestorePurchases = new AtomicBoolean(true);

    @Inject
    ApplicationDownloadManager _applicationDownloadManager;

    @Inject
    AuthenticationModel _authenticationModel;

    @Inject
    ViewControllerFactory _controllerFactory;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    MediaPlaybackManager _mediaManager;

    @Inject
    MemoryManager _memoryManager;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    OperationFactory _operationFactory;

    @Inject
    OperationManager _operationManager;

    @Inject
    PeekabooManager _peekabooManager;

    @Inject
    PinManager _pinManager;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    ViewFactory _viewFactory;

    @Inject
    DpsCordovaWebViewFactory _webViewFactory;

    @Inject
    CollectionViewUtils _collectionViewUtils;

    /**
     * Null until updateDisplayIfNecessary creates it, once the collection element, publication and
     * drawer element are all known. Many handlers test it for null to tell whether setup has
     * finished.
     */
    private CollectionContext _collectionContext;
    /**
     * Per-element saved state keyed by content element id. _childControllerFinishedLayoutHandler
     * removes each entry as its controller finishes layout, and resets the bundle to null once it
     * is empty.
     */
    private Bundle _elementControllersSavedState = null;
    /**
     * Child controllers keyed by their index in the current viewable element list.
     * getCollectionElementsController also uses that key as the child view id, and
     * handleScrollPositionChange re-keys the entries when the viewable list changes.
     */
    private final SparseArray<AbstractEntityViewController> _collectionElementsControllers = new SparseArray<AbstractEntityViewController>();
    /**
     * Indices that the last handleImmediateVisibilityChange marked as immediately visible. The
     * next call uses it to clear visibility on controllers that fell out of the left-to-right
     * range.
     */
    private HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();
    /**
     * The operation the splash screen currently shows. Only setPendingOperation changes it, so the
     * removed-signal handler is moved from the old operation to the new one.
     */
    private Operation _pendingOperation = null;
    private ScrollView2D _scrollView = null;
    private Parcelable _paywallViewSavedState = null;
    private PaywallView _paywallView = null;
    /**
     * First size reported by the CollectionView, set once in the size listener. Later size changes
     * are logged and ignored, so page width and height stay fixed for the life of the controller.
     */
    private Dimension _maxDimension = null;
    /**
     * Dimension used by the last layoutArticleCollectionScrollView. Comparing it with
     * _maxDimension tells updateDisplayIfNecessary whether the scroll view must be laid out again.
     */
    private Dimension _priorMaxDimension = null;
    /**
     * Set when a window update is requested during an active memory pass.
     * updateContentLifecycleWindows checks it at the end of its pass and runs once more.
     */
    private boolean _needsLifecycleWindowUpdate = false;
    /**
     * Set by onStop. onResume does its refresh work only after a stop, not on the first resume.
     */
    private boolean _isFragmentStopped = false;
    private boolean _isFragmentAdded = true;
    /**
     * The request that opened this screen; its type picks the setup path in the constructor and in
     * _initialControllerRunnable.
     */
    private LoadAt _loadAt = null;
    /**
     * The target currently being resolved by handleLoadAtTarget. It stays null unless the load-at
     * path ran, and it makes the context open directly to that target.
     */
    private LoadAtTarget _loadAtTarget = null;
    /**
     * Result of the load-at step. It starts as READY and is set by _initialControllerRunnable. A
     * SUCCESS with an article target that has a fragment triggers a navto link once the context
     * exists.
     */
    private LoadAtStatus _loadAtStatus = LoadAtStatus.READY;
    /**
     * Focus entity name saved across instance state. If it differs from the live focus,
     * updateDisplayIfNecessary rebuilds the position from it and clears it. Any child that
     * finishes layout also clears it.
     */
    private String _scrollPositionSavedState = null;
    /**
     * Local copy of the scroll position manager's position. It is first read when the context is
     * created, then replaced in handleScrollPositionChange.
     */
    private CollectionScrollPosition _scrollPosition = null;
    private boolean _isControllerDestroyed = false;
    /**
     * Read from the focus element's collection when the scroll view is created. When false, the
     * lifecycle pass keeps only the center column of window locations, so neighbours get no
     * windows.
     */
    private boolean _isHorizontalNavigationEnabled = true;

    /**
     * Scratch set of window locations not yet given to any controller during one lifecycle pass.
     * Each controller takes locations from it, and they are then disabled here so no two
     * controllers share a location.
     */
    private final WindowSize _remainingWindowSize = new WindowSize();
    // all current collection elements window locations, null if at location not set
    private final AbstractEntityViewController[] _controllerAtWindowLocation = new AbstractEntityViewController[WINDOW_LOCATION_LENGTH];

    /**
     * Listens to the scroll position manager. Only "scrollPosition" changes are acted on, and they
     * are handled on the UI thread because handleScrollPositionChange touches views.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
                @Override
                public void onDispatch(final PropertyChange<CollectionScrollPositionManager> change) {
                    if ("scrollPosition".equals(change.getPropertyName())) {
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleScrollPositionChange(change);
                            }
                        });
                    }
                }
            };

    /**
     * Clears the pending operation once it is done, and invalidates lifecycle windows when it
     * completed successfully so the content can be reassessed.
     */
    private final Signal.Handler<Operation<Void>> _pendingOperationRemovedHandler = new Signal.Handler<Operation<Void>>() {

        @Override
        public void onDispatch(Operation<Void> data) {
            if (data.isDone()) {
                setPendingOperation(null);
            }
            if (data.getState() == OperationState.COMPLETED) {
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        }
    };

    /**
     * Invalidates lifecycle windows only on a move from offline (no info, or not connected) to
     * connected. Staying online or going offline does nothing.
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data) {
            NetworkInfo wasConnected = (NetworkInfo) data.getOldValue();
            NetworkInfo isConnected = (NetworkInfo) data.getNewValue();
            // Example: old value disconnected and new value connected triggers invalidation;
            // connected to connected does not.
            if (wasConnected == null || !wasConnected.isConnected()) {
                if (isConnected != null && isConnected.isConnected()) {
                    DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "We're back online. Invalidating the lifecycle windows.");
                    _memoryManager.onLifecycleWindowsInvalidated();
                }
            }
        }
    };

    /**
     * Only a change of isSignedIn to true schedules a visibility re-check on the executor.
     * Sign-out is ignored here.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> change : data) {
                if ("isSignedIn".equals(change.getPropertyName())) {
                    final boolean isSignedIn = (Boolean) change.getNewValue();
                    if (isSignedIn) {
                        _executor.execute(_updateCollectionVisibilityIfNecessaryRunnable);
                    }
                }
            }
        }
    };

    /**
     * When the collection reference's currentVersion changes, the scroll position is recomputed on
     * the UI thread, so the focus entity survives a reload of the element list.
     */
    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _referenceChangedHandler = new
            Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
                @Override
                public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> data) {
                    for (PropertyChange<UnversionedReference<ContentElement>> change : data) {
                        if (change.getPropertyName().equals("currentVersion")) {
                            _threadUtils.runOnUiThread(_updateWindowsAndScrollPositionRunnable);
                        }
                    }
                }
            };

    /**
     * Rebuilds the scroll position after the element list may have changed, aiming to keep the
     * same focus entity name. It first tries the leading chunk's viewable elements. While the
     * resulting focus name still differs from the current one, it tries each chunk's viewable
     * elements in list order, still passing the leading chunk. The last position computed is the
     * one applied.
     */
    private final Runnable _updateWindowsAndScrollPositionRunnable = new Runnable() {
        @Override
        public void run() {
            // Stays null if the context, collection or leading chunk is missing; each of those
            // cases is logged and nothing is applied.
            CollectionScrollPosition newPosition = null;
            CollectionContext collectionContext = getCollectionContext();
            if (collectionContext != null) {
                Collection coll = collectionContext.getCollection();
                if (coll != null) {
                    ISignalingPagedChunk chunk = coll.getLeadingChunk();
                    if (chunk != null) {
                        newPosition = collectionContext.getScrollPositionManager()
                                .getUpdatedScrollPositionWithFocusEntityName(_scrollPosition, chunk, chunk.getViewableElements());
                        Iterator<ISignalingPagedChunk> iterator = collectionContext.getCollection().getChunks().getChunks().iterator();
                        // Objects.equals handles a null focus name on either side. The loop ends
                        // at the first match or when the chunks run out.
                        while (!Objects.equals(newPosition.getFocusEntityName(), _scrollPosition.getFocusEntityName()) && iterator.hasNext()) {
                            ISignalingPagedChunk nextChunk = iterator.next();
                            newPosition = collectionContext.getScrollPositionManager()
                                    .getUpdatedScrollPositionWithFocusEntityName(_scrollPosition, collectionContext.getCollection()
                                            .getLeadingChunk(), nextChunk.getViewableElements());
                        }
                    } else {
                        DpsLog.e(DpsLogCategory.MODEL, "Leading chunk is null in _updateWindowsAndScrollPositionRunnable");
                    }
                } else {
                    DpsLog.e(DpsLogCategory.MODEL, "Collection is null in _updateWindowsAndScrollPositionRunnable");
                }
            } else {
                DpsLog.e(DpsLogCategory.MODEL, "CollectionContext is null in _updateWindowsAndScrollPositionRunnable");
            }
            if (newPosition != null) {
                // This controller is passed as caller, so the later change handler does not treat
                // the move as external and scroll again.
                collectionContext.getScrollPositionManager()
                        .setScrollPosition(newPosition, new NavigationController.ScrollDescriptor(this, false), true, true);
            } else {
                DpsLog.e(DpsLogCategory.MODEL, "newPosition is null in _updateWindowsAndScrollPositionRunnable");
            }
        }
    };

    /**
     * Posted to the UI thread by _updateContentLifecycleHandler when the context or scroll view
     * does not exist yet, to push setup forward.
     */
    private final Runnable _updateDisplayRunnable = new Runnable() {
        @Override
        public void run() {
            updateDisplayIfNecessary();
        }
    };

    /**
     * Starts true but is overwritten in the constructor. It is set again on failure so the next
     * updateDisplayIfNecessary schedules another try.
     */
    private final AtomicBoolean _needsPublicationAndTLCUpdate = new AtomicBoolean(true);
    /**
     * Runs on the executor. It checks the publication, then the drawer collection, for updates one
     * after the other and blocks on each operation. It skips both while the publication is still a
     * shell.
     */
    private final Runnable _updatePublicationAndTLC = new Runnable() {
        @Override
        public void run() {
            try {
                CollectionElement drawerCollectionElement;
                // Read the shared fields under the lock; the update checks below run outside of it.
                synchronized (CollectionViewController.this) {
                    _publication = MainApplication.getPublication();
                    drawerCollectionElement = _drawerCollectionElement;
                }
                if (!_publication.getCurrent().isShell()) {
                    PublicationUpdateCheckOperation publicationUpdateOp = (PublicationUpdateCheckOperation) _publication.checkForUpdate();
                    publicationUpdateOp.waitForCompletion();
                    // The arguments to checkForUpdate(true, false) are passed as they stand; their
                    // meaning depends on the reference implementation.
                    EntityUpdateCheckOperation entityUpdateOp =
                            drawerCollectionElement.getUnversionedReference().checkForUpdate(true, false);
                    entityUpdateOp.waitForCompletion();
                }
            } catch (Exception e) {
                // Any failure, including an interrupted wait, re-arms the flag so the check is
                // retried on a later display update.
                _needsPublicationAndTLCUpdate.set(true);
                DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for Publication/TLC update");
            }
        }
    };

    /**
     * Guards against overlapping loads of earlier elements. The UI thread sets it before posting
     * the runnable, and the finally block clears it, so at most one previous-page load is in
     * flight.
     */
    private volatile boolean _isLoadingMoreElementsPrevious = false;
    private final Runnable _loadMoreElementsPrevious = new Runnable() {
        @Override
        public void run() {
            try {
                Collection collection = getCollection();
                // Loads relative to the chunk of the current scroll position, and blocks this
                // executor thread until the load ends.
                CollectionLoadMoreElementsOperation op = collection.loadMoreElements(_scrollPosition.getChunk(),
                                    ISignalingPagedChunk.LoadMoreOption.PREV);
                op.waitForCompletion();
            } catch (Exception e) {
                // failures are ignored; the loading flag is reset below
            } finally {
                _isLoadingMoreElementsPrevious = false;
            }
        }
    };

    /**
     * Same guard as the previous-page flag, for loading elements after the current chunk.
     */
    private volatile boolean _isLoadingMoreElementsNext = false;
    private final Runnable _loadMoreElementsNext = new Runnable() {
        @Override
        public void run() {
            try {
                Collection collection = getCollection();
                CollectionLoadMoreElementsOperation op = collection.loadMoreElements(_scrollPosition.getChunk(),
                               ISignalingPagedChunk.LoadMoreOption.NEXT);
                op.waitForCompletion();
            } catch (Exception e) {
                // failures are ignored; the loading flag is reset below
            } finally {
                _isLoadingMoreElementsNext = false;
            }
        }
    };

    /**
     * The setup flags below are set in the constructor or by handleLoadAtTarget.
     * _initialControllerRunnable consumes each with getAndSet(false), so a step runs once. A
     * failing step sets its flag and _needsInitialControllerRunnable back, so the next
     * updateDisplayIfNecessary reposts the runnable and work resumes at that step.
     */
    private final AtomicBoolean _needsCollectionRefresh = new AtomicBoolean(false);
    private final AtomicBoolean _needsCollectionUpdate = new AtomicBoolean(false);
    private final AtomicBoolean _needsSharedResourceUpdate = new AtomicBoolean(false);
    private final AtomicBoolean _needsPublicationRefreshOrAutoUpdate = new AtomicBoolean(false);
    private final AtomicBoolean _needsLoadAtRefresh = new AtomicBoolean(false);
    private final AtomicBoolean _needsInitialControllerRunnable = new AtomicBoolean(false);
    /**
     * True from the moment updateDisplayIfNecessary posts _initialControllerRunnable until the
     * runnable's finally block. While it is true, updateDisplayIfNecessary returns true and does
     * not post again.
     */
    private volatile boolean _isInitialControllerRunnablePending = false;

    // This runs all the checks that we have to do after controller creation but before we have model objects that we can pass
    // down to the child views. This needs to always return data or we will have a fragment that never shows a SplashScreenView.
    private final Runnable _initialControllerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Publication first, because a successful refresh sets _collectionElement and
                // _drawerCollectionElement, which the later steps read.
                if (_needsPublicationRefreshOrAutoUpdate.getAndSet(false)) {
                    if (!refreshPublicationOrAutoUpdate()) {
                        _needsPublicationRefreshOrAutoUpdate.set(true);
                        _needsInitialControllerRunnable.set(true);
                        // We will return and wait for the updateDisplayIfNecessary method
                        // to call us again.
                        return;
                    }
                }

                // Refreshes the collection only while it is a shell. A failure makes the runnable
                // stop here and wait for a retry.
                if (_needsCollectionRefresh.getAndSet(false)) {
                    if (!refreshCollection()) {
                        _needsCollectionRefresh.set(true);
                        _needsInitialControllerRunnable.set(true);
                        // We will return and wait for the updateDisplayIfNecessary method
                        // to call us again.
                        return;
                    }

                }

                if (_needsCollectionUpdate.getAndSet(false)) {
                    if (!updateCollection()) {
                        // A failed non-forced update lets setup continue with the cached
                        // collection. Only a reference that must force an update blocks setup
                        // until the update succeeds.
                        if (_collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                            _needsCollectionUpdate.set(true);
                            _needsInitialControllerRunnable.set(true);
                            // We will return and wait for the updateDisplayIfNecessary method
                            // to call us again.
                            return;
                        }
                        // Only a forced update has to succeed, so continue.
                    }
                }

                // Resolves the load-at request against the collection. This may replace
                // _collectionElement and sets the starting scroll position.
                if (_needsLoadAtRefresh.getAndSet(false)) {
                    LoadAt.Type loadAtType = _loadAt.getType();

                    switch (loadAtType) {
                        case LOAD_VIA_FIND_ELEMENT:
                        case LOAD_VIA_LOCAL_CACHE:
                        case LOAD_VIA_GET_ENTITY:
                            // The parent target is resolved first when present. handleLoadAtTarget
                            // then moves on to the child target itself.
                            LoadAt.Target target = (_loadAt.getParentTarget() != null) ?
                                    _loadAt.getParentTarget() : _loadAt.getChildTarget();
                            LoadAtTarget loadAtTarget = new LoadAtTarget(loadAtType, target);
                            _loadAtStatus = handleLoadAtTarget(loadAtTarget);
                            // RESTRICTED counts as done because the load completed; only
                            // NOT_FOUND, FAILED and the other statuses schedule a retry.
                            if (LoadAtStatus.SUCCESS != _loadAtStatus && LoadAtStatus.RESTRICTED != _loadAtStatus) {
                                // flag a retry of the load at
                                _needsLoadAtRefresh.set(true);
                                _needsInitialControllerRunnable.set(true);
                                // reset the hudviewcontroller/activity for failed load at
                                _threadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (_loadAt.getChildTarget() != null && _loadAt.getChildTarget().type == LoadAt.TargetType.ARTICLE) {
                                            _hudViewController.hide(false);
                                        }
                                        _activity.updateDrawerToggle(null);
                                        _hudViewController.setFocusContent(null, null);
                                    }
                                });
                                return;
                            }
                            break;
                        // Other load types need no target resolution and count as success.
                        default:
                            _loadAtStatus = LoadAtStatus.SUCCESS;
                    }
                }

                // always make sure we are getting the latest content
                if (_needsSharedResourceUpdate.getAndSet(false)) {
                    try {
                        CollectionElement collectionElement = getCollectionElement();
                        Collection collection = (Collection) collectionElement.getContentElement();
                        DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
                                "Checking for shared resource updates in the collection controller. %s", collection.getName());
                        // The bucket operation is run synchronously on this executor thread
                        // through run(), not handed to the operation manager.
                        Operation updateOperation = _operationFactory
                                .createCollectionSharedResourceUpdateCheckOperationBucket(collection);
                        updateOperation.run();
                    } catch (Exception e) {
                        // ignore failures here, they don't need to fail the setup
                    }
                }

                // Setup is done, so lifecycle windows are invalidated, which leads to the next
                // display update.
                _memoryManager.onLifecycleWindowsInvalidated();

            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, e, "Unhandled failure while updating.");
                _needsInitialControllerRunnable.set(true);
            } finally {
                _isInitialControllerRunnablePending = false;
            }
        }
    };

    /**
     * Runs on the executor. After a successful visibility check it may hide the paywall on the UI
     * thread, and it fades the splash screen.
     */
    private final Runnable _updateCollectionVisibilityIfNecessaryRunnable = new Runnable() {
        @Override
        public void run() {

            // Returns false when no check was needed or the check failed; in both cases the UI is
            // left unchanged.
            if (updateCollectionVisibilityIfNecessary()) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The paywall is hidden only if it is showing and the refreshed visibility
                        // no longer calls for it. The display update it had blocked then runs, and
                        // the splash is hidden at once if that update has nothing pending.
                        if (_paywallView != null && _paywallView.getVisibility() != View.GONE) {
                            if (!shouldShowPaywall()) {
                                hidePaywall();
                                boolean isDoingWork = updateDisplayIfNecessary();
                                if (!isDoingWork) {
                                    // we need to refresh the updateDisplay because the paywall showing
                                    // would have blocked this from happening
                                    _splashScreenView.setVisibility(View.GONE);
                                }
                            }
                        }
                        _splashScreenView.animate(SplashScreenView.AnimationType.FADE_AND_HIDE);
                    }
                });
            }
        }
    };

    /**
     * Reacts to memory signals. Before setup finishes it pushes the display update; after that it
     * recomputes lifecycle windows. The direct call throws CalledFromWrongThreadException off the
     * main thread, so that branch works only when the signal is dispatched on the UI thread.
     */
    private final Signal.Handler<Void> _updateContentLifecycleHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            if (_collectionContext == null || _scrollView == null) {
                _threadUtils.runOnUiThread(_updateDisplayRunnable);
            } else {
                updateContentLifecycleWindows(_scrollPosition);
            }
        }
    };

    /**
     * Application-level step shared by every controller in the process. It fetches entitlements,
     * marks completion through the static flag, then invalidates windows so the waiting display
     * update runs again.
     */
    private final Runnable _initialApplicationLevelRunnable = new Runnable() {
        @Override
        public void run() {
            _entitlementService.getEntitlements();
            _hasInitialApplicationRunnableCompleted = true;
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    };

    /**
     * Starts true so the first display update refreshes project info. On IOException it is
     * re-armed, so the next display update retries.
     */
    private final AtomicBoolean _needsProjectInfoRefresh = new AtomicBoolean(true);
    private final Runnable _refreshProjectInfoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                _entitlementService.refreshProjectInfo();
            } catch (IOException e) {
                _needsProjectInfoRefresh.set(true);
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Project info refresh failed");
            }
        }
    };

    /**
     * Starts true, so offers are refreshed the first time the display passes the paywall check.
     */
    private final AtomicBoolean _needsOffersRefresh = new AtomicBoolean(true);
    /**
     * Clears cached offers, then refreshes them for the current collection and waits. A FAILED
     * state re-arms the flag. An exception from the wait is only logged, and the state check still
     * runs after it.
     */
    private final Runnable _refreshOffersRunnable = new Runnable() {
        @Override
        public void run() {

            // refresh the offers to ensure they don't get stale
            _entitlementService.clearOffers();
            Collection collection = getCollection();
            RefreshOffersOperation refreshOffersOp = collection.refreshOffers();
            try {
                refreshOffersOp.waitForCompletion();
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.OFFERS, e);
            }
            if (refreshOffersOp.getState() == OperationState.FAILED) {
                _needsOffersRefresh.set(true);
                DpsLog.e(DpsLogCategory.OFFERS, "Failed to refresh offers for collection %s", collection.getId());
            }
        }
    };

    /**
     * Restores purchases on the executor. Only an IOException re-arms the static flag, so a retry
     * happens only after a network-style failure.
     */
    private final Runnable _restorePurchasesRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                _entitlementService.restorePurchases();
            } catch (IOException e) {
                _needsRestorePurchases.set(true);
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Restore purchases failed");
            } catch (EntitlementException e) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Restore purchases failed");
            }
        }
    };

    /**
     * Added once to each child's finished-layout signal while saved state is pending. It restores
     * that child's bundle under its content element id, then removes the entry. A missing entry
     * gives that child a null bundle.
     */
    private Signal.Handler<AbstractEntityViewController> _childControllerFinishedLayoutHandler = new Signal.
            Handler<AbstractEntityViewController>() {
        @Override
        public void onDispatch(AbstractEntityViewController finishedController) {
            if (_elementControllersSavedState != null) {
                String key = finishedController.getContentElement().getId();
                Bundle savedState = _elementControllersSavedState.getParcelable(key);
                finishedController.onRestoreInstanceState(savedState);
                _elementControllersSavedState.remove(key);
                if (_elementControllersSavedState.isEmpty()) {
                    _elementControllersSavedState = null;
                }
            }
            // Any child finishing layout clears the saved focus name, so a later display update
            // does not jump back to the saved position.
            _scrollPositionSavedState = null;
        }
    };

    /**
     * When the focus controller finishes loading, neighbours that were held back from loading are
     * released. The order of release follows the traversal that starts from the focus controller.
     */
    private final Signal.Handler<AbstractEntityViewController> _focusControllerFinishedLoadingHandler = new Signal.
            Handler<AbstractEntityViewController>() {
        @Override
        public void onDispatch(final AbstractEntityViewController finishedController) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<CollectionElement> viewableElements = _scrollPosition.getViewableElements();
                    int focusIndex = _scrollPosition.getFocusIndex();
                    // Ignores the signal if the focus has since moved to another element or all
                    // controllers were torn down.
                    if (viewableElements.get(focusIndex) != finishedController.getCollectionElement()
                            || _collectionElementsControllers.size() == 0) {
                        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Focus controller finished loading but it is no longer the " +
                                "focus controller. Ignoring load done dispatch.");
                        return;
                    }

                    DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Focus controller finished loading. Notifying child controllers " +
                            "that they can resume downloading.");
                    int startIndex = 0;
                    ArrayList<AbstractEntityViewController> controllers = new ArrayList<AbstractEntityViewController>();
                    // SparseArray iterates in ascending key order, so the list follows viewable
                    // index order, and startIndex is the focus controller's place in it.
                    for (int i = 0; i < _collectionElementsControllers.size(); ++i) {
                        AbstractEntityViewController controller = _collectionElementsControllers.valueAt(i);
                        if (controller == finishedController) {
                            startIndex = controllers.size();
                        }
                        controllers.add(controller);
                    }
                    // notify them in an alternate pattern to prioritize prefetch downloads
                    DpsIterator<AbstractEntityViewController> controllerIterator = new DpsIterator<AbstractEntityViewController>
                            (controllers, startIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);
                    while (controllerIterator.hasNext()) {
                        controllerIterator.next().setPreventContentLoading(false);
                    }

                    // Priming the web view is posted again on the UI thread so it runs after the
                    // loop above has released all neighbours.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // prime the first web view after we have handled all our downloads so that we can have
                            // quicker switching of articles
                            _webViewFactory.prime(_activity);
                        }
                    });
                }
            });
        }
    };

    private CollectionActivity _activity;
    /**
     * The final fields below are fixed by the constructor. _collectionElement, _publication and
     * _drawerCollectionElement can be replaced by background setup and load-at handling, so reads
     * and writes of them use synchronized blocks or the synchronized getter.
     */
    private final HudViewController _hudViewController;
    private final CollectionFragment _fragment;
    private final CollectionView _collectionView;
    private CollectionElement _collectionElement;
    private UnversionedReference<Publication> _publication;
    private CollectionElement _drawerCollectionElement;
    private final SplashScreenView _splashScreenView;

    /**
     * CollectionViewController.
     *
     * @param activity for allowing navigation controller to manage activities.
     * @param collectionView for managing listeners.
     */
    CollectionViewController(CollectionActivity activity, HudViewController hudViewController, CollectionFragment fragment,
                             CollectionView collectionView, LoadAt loadAtObject) {

        // Checked before injection and before any field is assigned, so a null activity fails fast
        // with no listeners registered.
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }
        // Injection must come before the first use of _collectionViewUtils and the other injected
        // services below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _activity = activity;
        _hudViewController = hudViewController;
        _fragment = fragment;
        _collectionView = collectionView;
        _loadAt = loadAtObject;

        // configure top level collection handling vs. normal case
        _collectionElement = _collectionViewUtils.getCollectionElementFromLoadAt(_loadAt);
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x) for %s",
                hashCode(), (_collectionElement != null) ? _collectionElement.getContentElement().getEntityId() : "");

        // May return null; the load-type switch below fills in a publication and drawer element
        // where its case allows.
        _publication = _collectionViewUtils.getPublicationFromLoadAt(_loadAt);
        _drawerCollectionElement = _collectionViewUtils.getTopLevelCollectionElementFromLoadAt(_loadAt);

        _splashScreenView = (SplashScreenView) _collectionView.findViewById(R.id.content_view_splash_screen);

        // Only the first reported size is kept. A later different size is logged and ignored, and
        // an equal size does nothing.
        _collectionView.setOnSizeChangedListener(new CollectionView.OnSizeChangedListener() {

            @Override
            public void onSizeChanged(int width, int height) {
                if (_maxDimension != null && (_maxDimension.width != width || _maxDimension.height != height)) {
                    DpsLog.w(DpsLogCategory.VIEW_CONTROLLER,
                            "CollectionViewController(%x) Resized. Ignoring resize. Likely a result of the device being forced into " +
                                    "another orientation. old dimensions: %dx%d, new dimensions: %dx%d",
                            hashCode(), _maxDimension.width, _maxDimension.height, width, height);
                } else if (_maxDimension == null) {
                    // Once the size is known the scroll view can be built, so windows are
                    // invalidated to drive the next display update.
                    _maxDimension = new Dimension(width, height);

                    // Now that we have our size set invalidate the lifecycle windows.
                    _memoryManager.onLifecycleWindowsInvalidated();
                }
            }
        });

        // The invalidate-reserved-memory handler is removed in onStop and added back in onResume.
        // The out-of-memory and network handlers stay until onDestroy.
        _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
        _memoryManager.getOutOfMemorySignal().add(_updateContentLifecycleHandler);
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

        // Picks the models each load type implies. Types not listed leave the values from
        // _collectionViewUtils as they are.
        switch (_loadAt.getType()) {
            case LOAD_VIA_ELEMENT_ID_DIRECT:
            case LOAD_VIA_ELEMENT_ID_INDIRECT:
                // Fallbacks are applied only when an element was found; otherwise
                // _needsCollectionRefresh below becomes true because the element is null.
                if (_collectionElement != null) {

                    if (_publication == null) {
                        _publication = MainApplication.getPublication();
                    }
                    if (_drawerCollectionElement == null) {
                        _drawerCollectionElement = _publication.getCurrent().getTopLevelContent();
                    }
                }
                break;
            case LOAD_VIA_SIDELOADING:
            case LOAD_VIA_PHONEGAP_SERVER:
                _publication = MainApplication.getPublication();
                _drawerCollectionElement = _collectionElement;
                break;
            case LOAD_VIA_TOP_LEVEL_CONTENT:
                _publication = MainApplication.getPublication();
                // update(false) is called before shell and auto-update state is read, so the
                // checks below see the latest version the reference holds.
                _publication.update(false);
                // A shell or due-for-update publication defers the choice of top-level collection
                // to _initialControllerRunnable, which refreshes it off the UI thread.
                if (_publication.getCurrent().isShell() || _publication.shouldTryAutoUpdate() || _publication
                        .shouldForceAutoUpdate()) {
                    _needsPublicationRefreshOrAutoUpdate.set(true);
                    _needsCollectionRefresh.set(true);
                } else {
                    _collectionElement = _publication.getCurrent().getTopLevelContent();
                    if (_collectionElement != null) {
                        // if we have our data lets also do a try update on it to make sure that we are getting the
                        // latest version
                        if (_collectionElement.canUpdate()) {
                            // Only when the element allows it. update(true) is passed as it
                            // stands.
                            _collectionElement.getUnversionedReference().update(true);
                        }
                    }
                    if (_drawerCollectionElement == null) {
                        _drawerCollectionElement = _collectionElement;
                    }
                }
                // The first controller in the process resets the top-level collection's scroll
                // position, so the app opens at its start. Later controllers keep the stored
                // position.
                if (!_hasInitialApplicationRunnableBeenRequested && _collectionElement != null) {
                    _collectionElement.resetScrollPosition();
                }
                break;
            case LOAD_VIA_SEARCH_RESULT:
            case LOAD_VIA_SEARCH:
                _publication = MainApplication.getPublication();
                _drawerCollectionElement = _publication.getCurrent().getTopLevelContent();
                break;
            case LOAD_VIA_LOCAL_CACHE:
            case LOAD_VIA_FIND_ELEMENT:
            case LOAD_VIA_GET_ENTITY:
                // These load types resolve their target in _initialControllerRunnable, which
                // blocks on network operations.
                _needsLoadAtRefresh.set(true);
                break;
        }

        // Needed only for a top-level collection with a known publication, and not when the
        // publication refresh step will run anyway.
        _needsPublicationAndTLCUpdate.set(!_needsPublicationRefreshOrAutoUpdate.get() && _publication != null && _collectionElement !=
                null && _collectionElement.isTopLevelCollection());

        // A non-shell collection with an empty leading chunk is marked to force an auto-update.
        // That makes _needsCollectionUpdate true below and makes a failed update block setup.
        if (_collectionElement != null && !_collectionElement.getContentElement().isShell()) {
            Collection collection = (Collection) _collectionElement.getContentElement();

            if (collection.getLeadingChunk().totalSize() == 0) {
                _collectionElement.getUnversionedReference().setForceAutoUpdate(true);
            }
        }

        boolean hasNetworkConnection = _networkUtils.isOnline();

        // If there is a network connection then make sure the shared resources are refreshed
        // in the _initialControllerRunnable.
        _needsSharedResourceUpdate.set(hasNetworkConnection);
        _needsCollectionRefresh.set(_collectionElement == null || _collectionElement.getContentElement().isShell());
        // True when an update is due and the device is online, or when it is forced regardless of
        // network. Example: try-update due but offline, not forced, gives false.
        _needsCollectionUpdate.set(_collectionElement != null && ((_collectionElement.getUnversionedReference()
                .shouldTryAutoUpdate() && hasNetworkConnection) || _collectionElement.getUnversionedReference()
                .shouldForceAutoUpdate()));

        // If any setup step is pending, the first display update posts _initialControllerRunnable
        // instead of building views.
        boolean setupRequired = _needsCollectionRefresh.get() || _needsCollectionUpdate.get() || _needsPublicationRefreshOrAutoUpdate
                .get() || _needsLoadAtRefresh.get() || _needsSharedResourceUpdate.get();
        _needsInitialControllerRunnable.set(setupRequired);

        // A false return means nothing is pending, so the splash is hidden at once. Otherwise it
        // stays until the pending work ends.
        boolean isDoingWork = updateDisplayIfNecessary();
        if (!isDoingWork) {
            _splashScreenView.setVisibility(View.GONE);
        }
    }

    /**
     * Synchronized because background setup replaces _collectionElement while UI code reads it.
     */
    public synchronized CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public void setActivityTransitionCompleted() {
        _memoryManager.onLifecycleWindowsInvalidated();
    }

    /**
     * Handles every scroll position change on the UI thread. Before the scroll view exists the
     * change is dropped, and _scrollPosition is not updated either.
     */
    private void handleScrollPositionChange(PropertyChange<CollectionScrollPositionManager> change) {
        if (_scrollView == null) {
            return;
        }

        CollectionScrollPosition oldPosition = (CollectionScrollPosition) change.getOldValue();
        _scrollPosition = (CollectionScrollPosition) change.getNewValue();

        // update the display for the focusIndex if the visible elements have changed and has not been
        // modified before (prior to this runnable) or if the left/right index changed.
        if (oldPosition.getViewableElements() != _scrollPosition.getViewableElements()) {
            _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, _maxDimension.width,
                    _scrollPosition.getViewableElements().size(), _maxDimension.height, 1.f, true);

            // Update the elements controllers map for visible elements to adjust to a moved or deleted collectionElement and reset the
            // focus properties for those that have moved, made sure not to recreate/allocate new ContentElementViewControllers
            SparseArray<AbstractEntityViewController> controllers = _collectionElementsControllers.clone();
            // The live map is cleared and rebuilt from the clone, so each surviving controller is
            // re-inserted at its element's new index without a new controller being created.
            _collectionElementsControllers.clear();
            for (int i = 0; i < controllers.size(); i++) {
                int key = controllers.keyAt(i);
                AbstractEntityViewController contentElementViewController = controllers.valueAt(i);
                CollectionElement element = contentElementViewController.getCollectionElement();
                String oldName = element.getContentElement().getName();
                int newIndex = _scrollPosition.getViewablePosition(oldName);
                // The element is gone from the viewable list, so its controller is unloaded, its
                // element marked not ready and its view removed.
                if (newIndex == -1) {
                    DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Content element controller was not found in the new viewable list for " +
                            "element name %s. Removing and unloading controller.", oldName);
                    // failed to find collectionElement in viewable position, dispose of its controller
                    contentElementViewController.unloadController();
                    if (element != null) {
                        element.setReady(false);
                    }
                    _scrollView.removeView(contentElementViewController.getView());
                } else {
                    // valid collectionElement at newIndex, re-position in array and update article position for elements that have moved/changed
                    if (newIndex != key) {
                        // Example: a controller at key 4 whose element now sits at 2 is told its
                        // new index so it positions itself at page 2.
                        contentElementViewController.setMaxDimensions(_maxDimension, newIndex);
                        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Visible elements list changed. Moving controller from index %d to " +
                                "new index %d for element with name %s", key, newIndex, oldName);
                    }
                    _collectionElementsControllers.put(newIndex, contentElementViewController);
                }
            }

            // Controllers moved, so download priority is recomputed for the new order.
            _collectionContext.getCollectionDownloadManager().updateDownloadPriority();

            // Keeps the partial offset within the page while jumping to the new left index.
            // Example: width 1000 and scrollX 2350 give offset 350; a new left index of 5 scrolls
            // to 5350.
            if (oldPosition.getLeftIndex() != _scrollPosition.getLeftIndex()) {
                int pageOffset = _scrollView.getScrollX() % _maxDimension.width;
                int scrollPosition = _scrollPosition.getLeftIndex() * _maxDimension.width + pageOffset;
                _scrollView.scrollToScaledPosition(scrollPosition, 0, false, false);
            }
        }

        // A change of either edge of the visible range refreshes the immediate-visibility flags.
        if (oldPosition.getLeftIndex() != _scrollPosition.getLeftIndex() || oldPosition.getRightIndex() != _scrollPosition
                .getRightIndex()) {
            handleImmediateVisibilityChange(_scrollPosition);
        }

        // A focus change notifies media playback, invalidates windows and checks whether more
        // elements must be loaded in the direction of travel.
        if (oldPosition.getFocusIndex() != _scrollPosition.getFocusIndex()) {
            _mediaManager.onFocusEntityChanged();
            _memoryManager.onLifecycleWindowsInvalidated();
            updateDisplayIfNecessary(oldPosition, _scrollPosition, false);
        }

        // The origin tells who set the position. Changes from this controller or the position
        // manager are already reflected in the scroll view; any other caller triggers a scroll to
        // the new focus page.
        NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor) change.getOrigin();
        if (desc.caller != this && desc.caller != _collectionContext.getScrollPositionManager()) {
            // scroll position was updated by someone else. Just scroll to
            // scroll position for the focus index.
            _scrollView.finishAnimation();
            scrollToCurrentPosition(desc.animate);
        }
    }

    /**
     * Relayouts only when the size differs from the last layout or none has happened yet. It
     * scales to 1:1, sizes the scroll view to one page, sets content width to one page per
     * element, and passes the new size to every child at its current index.
     */
    private void layoutArticleCollectionScrollView(int ww, int wh, List<CollectionElement> viewableElements) {
        if (_priorMaxDimension == null || (_priorMaxDimension.width != ww || _priorMaxDimension.height != wh)) {
            _scrollView.setScalingFactor(1.f, 1.f, new Rect(0, 0, ww, wh), true);
            FrameLayout.LayoutParams params = new
                    FrameLayout.LayoutParams(ww, wh, Gravity.CENTER);
            _scrollView.setLayoutParams(params);
            // update the content dimensions for the new number of elements in the list
            _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, ww, viewableElements.size(), wh,
                    1.f, true);
            // lastly, update the element lists with the new max dimensions for the window
            for (int i = 0; i < _collectionElementsControllers.size(); i++) {
                _collectionElementsControllers.valueAt(i).setMaxDimensions(new Dimension(ww, wh), _collectionElementsControllers.keyAt
                        (i));
            }
        }
        // Recorded even when unchanged, so updateDisplayIfNecessary can compare it with
        // _maxDimension.
        _priorMaxDimension = new Dimension(ww, wh);
    }

    /**
     * Assigns window locations outward from the focus element, tells each controller its location
     * and distance, then gives memory estimates in ordinal order until the budget runs out.
     * Content past that point is set to FAR. Controllers that received no location are unloaded
     * and removed.
     */
    private void updateContentLifecycleWindows(CollectionScrollPosition position) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
        }

        // Nothing to do before a scroll position is known.
        if (position == null) {
            return;
        }

        DpsLog.v(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x).updateContentLifecycleWindows(%s)", hashCode(),
                position);

        // a pass is already running; remember to run again once it ends
        if (_memoryManager.isMemoryPassActive()) {
            // A pass is in progress, so only the flag is set; the running pass checks it at its
            // end and runs again.
            _needsLifecycleWindowUpdate = true;
            return;
        }

        // If we don't have any viewable elements - do not recompute windows.
        if (position.getViewableElements().isEmpty()) {
            return;
        }
        // Started only after the early returns above, so the only path to endMemoryPass below is
        // the full pass.
        _memoryManager.startMemoryPass();

        // With horizontal navigation off, every location is disabled except the center column,
        // with the focus IN_VIEW, so neighbours get no windows.
        if (_isHorizontalNavigationEnabled) {
            _remainingWindowSize.setLocationsToInitialValues();
        } else {
            _remainingWindowSize.setLocationsToDisabled();
            _remainingWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
            _remainingWindowSize.consumeVerticalSlice(); // disable all but the center
        }

        // clear out the current calculated window position for all the controllers
        for (int i = 0; i < _controllerAtWindowLocation.length; i++) {
            _controllerAtWindowLocation[i] = null;
        }

        // .. then iterate based on windows necessary/max dists
        SparseArray<AbstractEntityViewController> controllersToDisable = _collectionElementsControllers.clone();
        SparseArray<AbstractEntityViewController> controllersProcessed = new SparseArray<AbstractEntityViewController>();

        // iterate based on distance from the current article first (going left and right up to the
        // max for each direction).
        List<CollectionElement> entities = position.getViewableElements();
        int startIndex = position.getFocusIndex();
        int currentLeftIndex = startIndex;
        int currentRightIndex = startIndex;
        // The focus controller is fetched or created first with loading allowed, so it can start
        // loading before its neighbours.
        AbstractEntityViewController focusController = getCollectionElementsController(position.getViewableElements().get
                (startIndex), startIndex, 0, true, false);

        // If the focus is still loading, neighbours are created with loading held back and the
        // focus-finished handler releases them later.
        boolean focusFinishedLoading = focusController.hasFinishedLoading();
        if (!focusFinishedLoading) {
            focusController.getFinishedLoadingSignal().add(_focusControllerFinishedLoadingHandler);
        }

        DpsIterator<CollectionElement> collectionElementIterator = new DpsIterator<CollectionElement>(entities, startIndex,
                DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);

        while (collectionElementIterator.hasNext()) {
            // Tracks how far the walk has reached on each side; the stop test below needs both
            // extents.
            int currentIndex = collectionElementIterator.getIndexOfNextItem();
            if (currentIndex > startIndex) {
                currentRightIndex = currentIndex;
            } else if (currentIndex < startIndex) {
                currentLeftIndex = currentIndex;
            }
            CollectionElement collectionElement = collectionElementIterator.next();

            // only update the currently enabled local windows for each iteration
            if ((currentIndex > startIndex && !_remainingWindowSize.containsEnabledRightSideWindowLocation())
                    || (currentIndex < startIndex && !_remainingWindowSize.containsEnabledLeftSideWindowLocation())) {
                // skip - we have exhausted all options for this side
                continue;
            }

            // get the collectionElement controller
            int distanceFromFocusCollectionElements = currentIndex - startIndex;
            boolean visibleToUser = distanceFromFocusCollectionElements == 0;
            // Neighbours are held back from loading while the focus has not finished.
            AbstractEntityViewController controller = visibleToUser ? focusController : getCollectionElementsController(collectionElement,
                    currentIndex, distanceFromFocusCollectionElements, distanceFromFocusCollectionElements == 0, !focusFinishedLoading);

            if (!visibleToUser) {
                // A controller that was once the focus may still carry the focus-finished handler;
                // it is detached so only the current focus can release the neighbours.
                controller.getFinishedLoadingSignal().remove(_focusControllerFinishedLoadingHandler);
            }
            // The saved-state restore is hooked only while the fragment is added and saved state
            // remains.
            if (_isFragmentAdded && _elementControllersSavedState != null) {
                controller.getFinishedLayoutSignal().addOnce(_childControllerFinishedLayoutHandler);
            }
            controllersToDisable.remove(currentIndex);

            // The focus takes every remaining enabled location, then IN_VIEW at the center. Right
            // neighbours take only right-side locations, and left neighbours only left-side ones.
            WindowSize collectionElementWindowSize = controller.getWindowSize();
            if (currentIndex == startIndex) {
                // focus collectionElement disables the right and left but no top or bottom. Take the remaining window sizes from other
                // controllers
                collectionElementWindowSize.copyEnabledWindowLocations(_remainingWindowSize);
                collectionElementWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
            } else if (currentIndex > startIndex) {
                collectionElementWindowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
            } else {
                collectionElementWindowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
            }

            controller.updateWindowSize(collectionElementWindowSize);

            // subtract the ending window size from the remaining and set the actual location in the array (for memory manager)
            _remainingWindowSize.disableFrom(collectionElementWindowSize);
            for (WindowLocation location : WindowLocation.values()) {
                if (collectionElementWindowSize.get(location)) {
                    // A location claimed twice in one pass means the window bookkeeping broke;
                    // this throws instead of silently overwriting the owner.
                    if (_controllerAtWindowLocation[location.ordinal()] != null) {
                        throw new IllegalStateException("CollectionElements controller was not null at location " + location);
                    }
                    _controllerAtWindowLocation[location.ordinal()] = controller;
                    // Only controllers that own at least one location count as processed; the
                    // others stay in controllersToDisable.
                    controllersProcessed.put(currentIndex, controller);
                }
            }

            // The walk stops when no remaining locations can be used. Example: after a right
            // element, it stops if the right side is used up and the left side is either used up
            // or already reached index 0.
            boolean allContentProcessed;
            if (currentIndex == startIndex) {
                // if we have the leftovers then we are done processing
                allContentProcessed = !_remainingWindowSize.containsEnabledWindowLocation();
            } else if (currentIndex > startIndex) {
                // if we have the leftovers and the last left (or right of the start index) then we are done processing
                allContentProcessed = !_remainingWindowSize.containsEnabledRightSideWindowLocation() && (currentLeftIndex <= 0 ||
                        !_remainingWindowSize.containsEnabledLeftSideWindowLocation());
            } else {
                // if we have the leftovers and the last right (or left of the start index) then we are done processing
                allContentProcessed = !_remainingWindowSize.containsEnabledLeftSideWindowLocation() && (currentRightIndex >=
                        entities.size() - 1 || !_remainingWindowSize.containsEnabledRightSideWindowLocation());
            }

            if (allContentProcessed) {
                // all the content is processed. Break out.
                break;
            }
        }

        // clean up all the ones that we missed
        for (int i = 0; i < controllersToDisable.size(); i++) {
            int index = controllersToDisable.keyAt(i);
            AbstractEntityViewController controllerToDisable = controllersToDisable.get(index);
            controllerToDisable.unloadController();
            CollectionElement collectionElement = controllerToDisable.getCollectionElement();
            if (collectionElement != null) {
                collectionElement.setReady(false);
            }
            _scrollView.removeView(controllerToDisable.getView());
            _collectionElementsControllers.remove(index);
        }

        // mark all the ones (and their shared children) being worked on as updating (so that they don't update their model until
        // the end of this method, otherwise the estimated sizes might change mid-way during this runnable call).
        for (int i = 0; i < controllersProcessed.size(); i++) {
            controllersProcessed.valueAt(i).onLifecycleUpdateStarting();
        }

        // update the distances for all of them with the newly calculated value
        for (int i = 0; i < controllersProcessed.size(); i++) {
            AbstractEntityViewController controller = controllersProcessed.valueAt(i);
            // Distance is signed: negative to the left of the focus, positive to the right, 0 for
            // the focus.
            int distance = controllersProcessed.keyAt(i) - startIndex;
            controller.setDistanceFromFocusCollectionElement(distance, distance == 0);

            if (distance != 0) {
                controller.setArticleScaleToDefault();
            }
        }

        // add the estimates to the memory manager at the proper level (up to the limit)
        int locationOrdinalCutoff;
        for (locationOrdinalCutoff = 0; locationOrdinalCutoff < WINDOW_LOCATION_LENGTH; locationOrdinalCutoff++) {
            AbstractEntityViewController controller = _controllerAtWindowLocation[locationOrdinalCutoff];
            if (controller == null) {
                continue;
            }
            if (!controller.addMemoryEstimate(WindowLocation.values()[locationOrdinalCutoff])) {
                WindowLocation cutoffLocation = WindowLocation.values()[locationOrdinalCutoff];
                DpsLog.w(DpsLogCategory.MEMORY,
                        "Unable to fit all content within the memory estimates. Setting FAR on all remaining content starting with window" +
                                " location %s", cutoffLocation);
                break;
            }
        }

        // set FAR on anything left over (when there is no memory left for the content (we add up to and not beyond the limit for max
        // distribution - so it won't exceed the cap)
        int locationOrdinal;
        // From the cutoff onward each owned location is set to FAR, whether or not its controller
        // already has a budget at an earlier location.
        for (locationOrdinal = locationOrdinalCutoff; locationOrdinal < WINDOW_LOCATION_LENGTH; locationOrdinal++) {
            AbstractEntityViewController controller = _controllerAtWindowLocation[locationOrdinal];
            if (controller != null) {
                WindowLocation location = WindowLocation.values()[locationOrdinal];
                controller.setContentLifecycle(location, IContentLifecycle.LifecycleState.FAR);
                controller.setFragmentAdded(_isFragmentAdded);
            }
        }

        // everything up to the cutoff has an estimate that was added - so it has an accurate size and can be scaled.
        for (locationOrdinal = 0; locationOrdinal < locationOrdinalCutoff; locationOrdinal++) {
            AbstractEntityViewController controller = _controllerAtWindowLocation[locationOrdinal];
            if (controller != null) {
                WindowLocation location = WindowLocation.values()[locationOrdinal];
                controller.setContentLifecycle(location, location.getLifecycleState());
                controller.setFragmentAdded(_isFragmentAdded);
            }
        }

        // Ends the pass before any rerun, so the nested call is not treated as overlapping this
        // one.
        _memoryManager.endMemoryPass();

        if (_needsLifecycleWindowUpdate) {
            // setting false before calling recursively so that it doesn't call this frame more than once.
            _needsLifecycleWindowUpdate = false;

            // something changed while we were updating the windows. Update again.
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing " +
                    "windows again.");
            // Uses the current _scrollPosition, not the argument, because the position may have
            // changed during this pass.
            updateContentLifecycleWindows(_scrollPosition);
        }
    }

    /**
     * Sets immediate visibility on controllers from the left to the right index inclusive,
     * creating any that are missing. Indices visible last time and not now are cleared.
     */
    private void handleImmediateVisibilityChange(CollectionScrollPosition position) {
        // The old set is kept to compute what left view, while a new set collects this call's
        // indices.
        Set<Integer> lastWindowIndexes = _lastVisibleWindowSet;
        _lastVisibleWindowSet = new HashSet<Integer>();

        int focusIndex = position.getFocusIndex();

        // clear out last left/count for all visible controllers, save the current set of controllers
        if (position.getViewableElements().isEmpty()) {
            // With no elements the old set has already been replaced by an empty one, so no
            // controller is cleared here.
            DpsLog.w(DpsLogCategory.MODEL, "viewableElements is empty in handleImmediateVisibilityChange");
        } else {
            // make sure we should be updating the focus controller content - this will potentially start or resume a download so
            // just ignore if we have the load call
            AbstractEntityViewController focusController = getCollectionElementsController(position.getViewableElements().get
                    (focusIndex), focusIndex, 0, true, false);
            // Neighbours are created with loading held back until the focus has finished
            // downloading.
            boolean focusFinishedDownloading = focusController.hasFinishedDownloading();

            for (int i = position.getLeftIndex(); i <= position.getRightIndex(); i++) {
                // get the collectionElement controller - this will create it if necessary
                AbstractEntityViewController controller;
                if (i == focusIndex) {
                    controller = focusController;
                } else {
                    CollectionElement element = position.getViewableElements().get(i);
                    controller = getCollectionElementsController(element, i, i - position.getFocusIndex(), true, !focusFinishedDownloading);

                }
                controller.setImmediateVisibility(true);
                lastWindowIndexes.remove(i);
                _lastVisibleWindowSet.add(i);
            }
            // Indices still in the old set are no longer in range; controllers that were removed
            // meanwhile are skipped.
            for (Integer index : lastWindowIndexes) {
                AbstractEntityViewController controller = _collectionElementsControllers.get(index);
                if (controller != null) {
                    controller.setImmediateVisibility(false);
                }
            }
        }
    }

    /**
     * Turns scroll offsets into a new scroll position. The focus moves only when the viewport has
     * left the old focus page. Example with focus 3: spanning pages 3 and 4 keeps 3, spanning 4
     * and 5 gives 4, spanning 2 and 3 keeps 3, spanning 1 and 2 gives 2.
     */
    @Override
    public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt) {
        if (_collectionContext != null) {
            int leftCollectionElementsIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
            int rightCollectionElementsIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

            int previousFocusIndex = _scrollPosition.getFocusIndex();
            int nextFocusIndex = previousFocusIndex;
            if (leftCollectionElementsIndex >= previousFocusIndex && rightCollectionElementsIndex > previousFocusIndex) {
                nextFocusIndex = leftCollectionElementsIndex;
            } else if (leftCollectionElementsIndex < previousFocusIndex && rightCollectionElementsIndex <= previousFocusIndex) {
                nextFocusIndex = rightCollectionElementsIndex;
            }

            // A missing element is only logged; the new position then carries a null focus name.
            CollectionElement element = _scrollPosition.getElementAtViewableIndex(nextFocusIndex);
            if (element == null) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Failed to get viewable element at focus index %d when the scroll position " +
                        "changed.", nextFocusIndex);
            }
            CollectionScrollPosition newPosition = new CollectionScrollPosition(leftCollectionElementsIndex,
                    rightCollectionElementsIndex, nextFocusIndex, element == null ? null : element.getContentElement().getName(),
                    _scrollPosition.getChunk(), _scrollPosition.getViewableElements());
            // The caller is this controller, so the change handler does not scroll back to the
            // focus page mid-gesture.
            _collectionContext.getScrollPositionManager().setScrollPosition(newPosition, new NavigationController.ScrollDescriptor
                    (this, false), false, false);
        }
    }

    @Override
    public void onScrollEnd(ScrollView2D.Direction xDirection, ScrollView2D.Direction yDirection) {
        // nop
    }

    public synchronized CollectionContext getCollectionContext() {
        return _collectionContext;
    }

    /**
     * Reads the context's collection under the lock. Callers run only after the context exists.
     */
    private synchronized Collection getCollection() {
        return _collectionContext.getCollection();
    }

    /* LIFECYCLE CALLBACKS */
    public void setFragmentAdded(boolean isFragmentAdded) {
        boolean hasChanged = _isFragmentAdded != isFragmentAdded;
        _isFragmentAdded = isFragmentAdded;
        if (hasChanged) {
            if (!isFragmentAdded && _collectionContext != null && _scrollView != null) {
                updateContentLifecycleWindows(_scrollPosition);
            }
        }
    }

    /**
     * Called by CollectionFragment when CollectionActivity.onResume is called.
     */
    public void onResume() {
        // listen for authentication changes
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        if (_isFragmentStopped) {
            _isFragmentStopped = false;

            _executor.execute(_updateCollectionVisibilityIfNecessaryRunnable);
            _executor.execute(_refreshProjectInfoRunnable);

            if (_collectionContext != null) {
                // Pairs with the removal in onStop. The scroll position is then recomputed, except
                // for sideloaded collections.
                _collectionElement.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);

                if (!_collectionContext.getCollection().isSideloaded()) {
                    _threadUtils.runOnUiThread(_updateWindowsAndScrollPositionRunnable);
                }

                // Offers and publication/drawer checks run in the background. The shared-resource
                // check goes through the operation manager, which receives the collection and a
                // creator for its operation.
                _executor.execute(_refreshOffersRunnable);
                _executor.execute(_updatePublicationAndTLC);

                final Collection collection = _collectionContext.getCollection();
                _operationManager.requestOperation(OperationTaskType.COLLECTION_SHARED_RESOURCE_UPDATE_CHECK, collection,
                        new CollectionSharedResourceUpdateCheckOperationCreator(collection, _operationFactory), false);
            }

            // update the visible elements - they might have changed.
            _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    /**
     * Called by CollectionFragment when CollectionActivity.onStop is called.
     */
    public void onStop() {
        _isFragmentStopped = true;
        _memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
        // stop listening for authentication changes
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        if (_collectionElement != null) {
            _collectionElement.getUnversionedReference().getChangedSignal().remove(_referenceChangedHandler);
        }

        if (_collectionContext != null && _collectionContext.getCollectionElement() != null) {
            _collectionContext.getCollectionElement().backgroundPersist();
        }

        _entitlementService.clearNonEntitlements();
    }

    /**
     * Callback for when activity is destroyed.
     */
    public void onDestroy() {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x).onDestroy", hashCode());
        _isControllerDestroyed = true;
        _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
        _memoryManager.getOutOfMemorySignal().remove(_updateContentLifecycleHandler);
        if (_collectionContext != null) {
            _collectionContext.onDestroy();
        }

        // A clone is iterated so entries can be removed from the live map inside the loop.
        SparseArray<AbstractEntityViewController> controllersToDisable = _collectionElementsControllers.clone();
        for (int i = 0; i < controllersToDisable.size(); i++) {
            int index = controllersToDisable.keyAt(i);
            AbstractEntityViewController controllerToDisable = controllersToDisable.get(index);
            controllerToDisable.unloadController();
            _scrollView.removeView(controllerToDisable.getView());
            _collectionElementsControllers.remove(index);
        }
        controllersToDisable.clear();

        if (_scrollView != null) {
            _collectionView.removeView(_scrollView);
        }

        if (_paywallView != null) {
            _collectionView.removeView(_paywallView);
        }
    }

    /**
     * Bundle keys for the three pieces of saved instance state written and read below.
     */
    private static final String ELEMENT_CONTROLLERS_SAVED_STATE_KEY = "element_controllers_saved_state";
    private static final String SCROLL_POSITION_SAVED_STATE_KEY = "scroll_position_saved_state";
    private static final String PAYWALL_VIEW_SAVED_STATE_KEY = "paywall_view_saved_state";

    /**
     * Callback for saving instance state.
     */
    public void onSaveInstanceState(Bundle outState) {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x).onSaveInstanceState(%x)", hashCode(), outState.hashCode());
        int count;
        if ((count = _collectionElementsControllers.size()) > 0) {
            _elementControllersSavedState = new Bundle();
            for (int i = 0; i < count; ++i) {
                AbstractEntityViewController controller = _collectionElementsControllers.valueAt(i);

                Bundle elementControllerState = controller.onSaveInstanceState();
                if (elementControllerState != null) {
                    _elementControllersSavedState.putParcelable(controller.getContentElement().getId(), elementControllerState);
                }
            }
        }

        if (_elementControllersSavedState != null) {
            outState.putBundle(ELEMENT_CONTROLLERS_SAVED_STATE_KEY, _elementControllersSavedState);
        }

        // The live focus name takes precedence over an unconsumed saved one.
        if (_scrollPosition != null) {
            _scrollPositionSavedState = _scrollPosition.getFocusEntityName();
        }

        if (_scrollPositionSavedState != null) {
            outState.putString(SCROLL_POSITION_SAVED_STATE_KEY, _scrollPositionSavedState);
        }

        if (_paywallView != null) {
            _paywallViewSavedState = _paywallView.onSaveInstanceState();
        }

        if (_paywallViewSavedState != null) {
            outState.putParcelable(PAYWALL_VIEW_SAVED_STATE_KEY, _paywallViewSavedState);
        }
    }

    /**
     * Callback for restoring instance state.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x).onRestoreInstanceState(%x)", hashCode(),
                (savedInstanceState != null ? savedInstanceState.hashCode() : 0));
        if (savedInstanceState != null) {
            _elementControllersSavedState = savedInstanceState.getBundle(ELEMENT_CONTROLLERS_SAVED_STATE_KEY);
            _scrollPositionSavedState = savedInstanceState.getString(SCROLL_POSITION_SAVED_STATE_KEY);
            _paywallViewSavedState = savedInstanceState.getParcelable(PAYWALL_VIEW_SAVED_STATE_KEY);
        }
    }

    // Returns the controller at the index, creating and attaching a new one if there is none yet.
    private AbstractEntityViewController getCollectionElementsController(CollectionElement collectionElement,
                                                                         int collectionElementIndex,
                                                                         int distanceFromCurrentCollectionElements,
                                                                         boolean visibleToUser,
                                                                         boolean preventLoadingContent) {
        // Lookup is by viewable index, so after the list changes the caller must re-key the map
        // first, as handleScrollPositionChange does.
        AbstractEntityViewController controller = _collectionElementsControllers.get(collectionElementIndex);
        if (controller == null) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Creating collectionElement controller (%d): %s",
                    collectionElementIndex, collectionElement.getId());

            // No controller yet - create a new one and attach it to the view.
            controller = _controllerFactory.createEntityViewController(_collectionContext, collectionElement,
                    distanceFromCurrentCollectionElements, collectionElementIndex, visibleToUser, preventLoadingContent);

            // The view id equals the viewable index; this relies on _maxDimension already being
            // set when the first controller is created.
            controller.getView().setId(collectionElementIndex);
            controller.setMaxDimensions(_maxDimension, collectionElementIndex);

            _scrollView.addView(controller.getView());
            // Called for both new and existing controllers, so position follows the current
            // distance from the focus.
            controller.updateFlattenedArticlePosition(distanceFromCurrentCollectionElements);

            // add the pair to the map so we can easily clean up when the collection controller is torn down.
            _collectionElementsControllers.put(collectionElementIndex, controller);
        } else {
            controller.updateFlattenedArticlePosition(distanceFromCurrentCollectionElements);
            // Existing controllers get only the position and the loading gate refreshed;
            // visibleToUser is used only at creation.
            controller.setPreventContentLoading(preventLoadingContent);
        }
        return controller;
    }

    /**
     * Jumps to the focus page by its left edge: focus index times page width. Example: focus 2,
     * width 1000 gives x 2000.
     */
    private void scrollToCurrentPosition(boolean animate) {
        int width = _maxDimension.width;
        _scrollView.scrollToScaledPosition(_scrollPosition.getFocusIndex() * width, 0, animate, true);
    }

    /**
     * Swaps the splash screen's tracked operation. The handler moves to the new operation and is
     * also called at once, so an operation that already finished is cleared immediately. The
     * splash update posted afterwards uses the argument as passed.
     */
    private synchronized void setPendingOperation(final Operation pendingOperation) {
        if (_pendingOperation != null) {
            _pendingOperation.getRemovedSignal().remove(_pendingOperationRemovedHandler);
        }
        _pendingOperation = pendingOperation;
        if (_pendingOperation != null) {
            _pendingOperation.getRemovedSignal().add(_pendingOperationRemovedHandler);
            _pendingOperationRemovedHandler.onDispatch(_pendingOperation);

            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _splashScreenView.setOperation(pendingOperation, null);
                }
            });
        }
    }

    /**
     * Full-refresh entry point: no old position and forceUpdate true, so the look-ahead load test
     * runs even if the focus has not moved.
     */
    private boolean updateDisplayIfNecessary() {
        return updateDisplayIfNecessary(null, _scrollPosition, true);
    }

    // This method should be safe to call over and over until we actually get the ScrollView to display.
    private boolean updateDisplayIfNecessary(CollectionScrollPosition oldPosition, CollectionScrollPosition newPosition, boolean
            forceUpdate) {

        // Returns true while setup is still pending or models are missing, so callers keep the
        // splash visible. It returns false once the paywall or the content is handled.
        DpsLog.v(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x).updateDisplayIfNecessary(%s)", hashCode(),
                (newPosition != null ? newPosition : "null"));
        // No work after destruction or when the activity is about to be recreated; false lets
        // callers hide the splash.
        if (_isControllerDestroyed || _activity.shouldRecreate()) {
            return false;
        }

        // Each of these one-shot flags is consumed here, and its runnable re-arms it on failure,
        // so retries happen on later display updates.
        if (_needsProjectInfoRefresh.getAndSet(false)) {
            _executor.execute(_refreshProjectInfoRunnable);
        }

        if (_needsRestorePurchases.getAndSet(false)) {
            _executor.execute(_restorePurchasesRunnable);
        }

        if (_needsPublicationAndTLCUpdate.getAndSet(false)) {
            _executor.execute(_updatePublicationAndTLC);
        }

        // run the initial application level actions so that we can populate the model objects and continue
        if (!_hasInitialApplicationRunnableCompleted) {
            if (!_hasInitialApplicationRunnableBeenRequested) {
                _hasInitialApplicationRunnableBeenRequested = true;
                _executor.execute(_initialApplicationLevelRunnable);
            }
            return true;
        }

        // If _needsInitialControllerRunnable is true and we have not posted
        // _initialControllerRunnable then do it now. We set isPending to true first so
        // that we know we have run it even if we have not yet begun executing it. Then
        // getAndSet to set it to false while we execute the runnable. That will allow
        // us to see if the flag was set while we were executing the runnable and schedule
        // us to be called again if it was.
        if (!_isInitialControllerRunnablePending && _needsInitialControllerRunnable.getAndSet(false)) {
            _isInitialControllerRunnablePending = true;
            _executor.execute(_initialControllerRunnable);
            return true;
        }

        // if we are pending (either because _initialControllerRunnable is running or because
        // it has been posted but not run yet) then those have access to things we need so
        // just wait
        if (_isInitialControllerRunnablePending) {
            return true;
        }

        // The lock is held while reading the three models because setup writes them on the
        // executor. Any null means setup ended without them, which is logged and treated as still
        // pending.
        synchronized (this) {
            if (_collectionElement == null || _publication == null || _drawerCollectionElement == null) {
                DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, "Failed to set a model object somewhere: %s, %s, %s", _collectionElement,
                        _publication, _drawerCollectionElement);
                return true;
            }
        }

        // If we don't have a collection context yet then create one.
        if (_collectionContext == null) {
            synchronized (this) {
                if (_collectionElement.getContentElement() == null) {
                    throw new IllegalStateException("Cannot initialize context without a collection");
                }

                // Opens directly to an element for direct element-id loads or any load-at that
                // resolved a target.
                final boolean isDirectOpenTo = _loadAt.getType() == LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT || _loadAtTarget != null;
                synchronized (this) {
                    _collectionContext = _controllerFactory.createCollectionContext(_activity, _hudViewController, _collectionElement,
                            _publication, _drawerCollectionElement, _fragment, _applicationDownloadManager, isDirectOpenTo);
                }
                _activity.setCollectionContext(_collectionContext);
                if (_loadAtStatus == LoadAtStatus.SUCCESS && _loadAtTarget.target instanceof LoadAt.ArticleTarget) {
                    final String fragment = ((LoadAt.ArticleTarget) _loadAtTarget.target).fragment;
                    if (fragment != null) {
                        String navToURI = "navto://article/" + ((LoadAt.ArticleTarget) _loadAtTarget.target).name + "#" + ((LoadAt
                                .ArticleTarget) _loadAtTarget.target).fragment;
                        _collectionContext.getNavigationController().handleNavToUri(Uri.parse(navToURI));
                    }
                }
            }

            // The context is new, so the change handler is subscribed and the starting position is
            // read from the manager before views are built.
            _collectionContext.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
            _scrollPosition = _collectionContext.getScrollPositionManager().getScrollPosition();
            _collectionElement.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);
            _hudViewController.setCollectionContext(_collectionContext);

            // Pinning of a top-level collection runs on the executor; the cast expects its content
            // to be a FilteredCollection.
            if (_collectionElement.isTopLevelCollection()) {
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        FilteredCollection collection = (FilteredCollection) _collectionElement.getContentElement();
                        _pinManager.pinCollection(_collectionElement, collection, true);
                    }
                });
            }
        }

        // While the paywall applies, the scroll view is not created and false is returned; the
        // visibility runnable hides the paywall and retries later.
        if (shouldShowPaywall()) {
            showPaywall();
            _hudViewController.setFocusContent(_collectionElement, _collectionElement.getContentElement());
            _splashScreenView.animate(SplashScreenView.AnimationType.FADE_AND_HIDE);
            return false;
        }

        if (_needsOffersRefresh.getAndSet(false)) {
            _executor.execute(_refreshOffersRunnable);
        }

        // If we have not created the ScrollView yet then go ahead and do that now.
        if (_scrollView == null && _maxDimension != null) {
            _collectionContext.setTargetDimension(_maxDimension);
            _scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
            _scrollView.addScrollListener(this);
            _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
            _scrollView.setScalingEnabled(false);
            _scrollView.setDoubletapEnabled(false);
            _collectionView.addView(_scrollView, 0);
            _splashScreenView.animate(SplashScreenView.AnimationType.FADE_AND_HIDE);

            // init the scroll and chunk dimensions
            layoutArticleCollectionScrollView(_maxDimension.width, _maxDimension.height, _scrollPosition.getViewableElements());
            scrollToCurrentPosition(false);

            if (_scrollPosition.getViewableElements().isEmpty()) {
                _hudViewController.setFocusContent(null, null);
            }
            _memoryManager.onLifecycleWindowsInvalidated();
            // check to see if navigation horizontally is enabled
            List<CollectionElement> elements = _scrollPosition.getViewableElements();
            CollectionElement primaryElement = null;
            // Guards against a focus index past the end of the list, such as an empty list with
            // focus 0.
            if (elements.size() > _scrollPosition.getFocusIndex()) {
                primaryElement = elements.get(_scrollPosition.getFocusIndex());
            }
            if (primaryElement != null) {
                Collection collection = primaryElement.getCollection();
                if (collection != null) {
                    _isHorizontalNavigationEnabled = collection.isHorizontalNavigationEnabled();
                    _scrollView.setHorizontalNavigationEnabled(_isHorizontalNavigationEnabled);
                }
            }
        } else if (_priorMaxDimension != null && (_maxDimension.width != _priorMaxDimension.width || _maxDimension.height !=
                _priorMaxDimension.height)) {
            // the dimensions changed, lay out the scroll view again.
            layoutArticleCollectionScrollView(_maxDimension.width, _maxDimension.height, _scrollPosition.getViewableElements());
        }

        // if a saved focus entity differs from the current one then restore it.
        if (_scrollPositionSavedState != null && !_scrollPositionSavedState.equals(_scrollPosition.getFocusEntityName())) {
            // A saved focus name that differs from the live one becomes a new position. The
            // recompute runnable then resolves it against the chunks and applies it.
            _scrollPosition = new CollectionScrollPosition(_scrollPositionSavedState);
            _scrollPositionSavedState = null;
            _threadUtils.runOnUiThread(_updateWindowsAndScrollPositionRunnable);
        } else {
            _scrollPositionSavedState = null;

            CollectionScrollPosition position = _scrollPosition;

            // Only try to see if we should request more if the chunk is not complete
            if (!position.getChunk().isComplete()) {
                // Load the next elements when we are half a full page away with one page prefetch to give us some time
                // to load and cull before we actually get to them.
                int pagePrefetchThreshold = (position.getChunk().pageSize() / 2) + 1;
                // With no old position the old focus counts as 0, so only the rightward check can
                // match.
                int oldFocusIndex = (oldPosition != null) ? oldPosition.getFocusIndex() : 0;
                // Look ahead on a forced update or when the focus moved to the right.
                if (!_isLoadingMoreElementsNext && (forceUpdate || (position.getFocusIndex() > oldFocusIndex))) {
                    // Look to the right
                    boolean isLoadMoreThresholdReached = position.getFocusIndex() + pagePrefetchThreshold >= position.getViewableElements
                            ().size();
                    if (isLoadMoreThresholdReached) {
                        _isLoadingMoreElementsNext = true;
                        _executor.execute(_loadMoreElementsNext);
                    }
                } else if (!_isLoadingMoreElementsPrevious && (position.getFocusIndex() < oldFocusIndex)) {
                    // Look to the left
                    boolean isLoadMoreThresholdReached = position.getFocusIndex() - pagePrefetchThreshold < 0;
                    if (isLoadMoreThresholdReached) {
                        _isLoadingMoreElementsPrevious = true;
                        _executor.execute(_loadMoreElementsPrevious);
                    }
                }
            }
        }

        // Display is handled and nothing is pending.
        return false;
    }

    /**
     * Builds the paywall on first use, sliding it on top with a 500 ms fade-in, otherwise makes it
     * visible again. It then refreshes the sign-in state, marks the element as having shown the
     * paywall, and restores any saved paywall state once.
     */
    private void showPaywall() {
        if (_paywallView == null) {
            final FilteredCollection collection = (FilteredCollection) _collectionElement.getContentElement();
            _paywallView = _viewFactory.createPaywallView(_activity, _collectionView, _collectionElement.getCollection(), collection);
            _paywallView.setTitle(collection.getTitle());
            _paywallView.setAuthor(collection.getAuthor());
            _paywallView.setContentElement(collection);
            // Index -1 appends the paywall as the topmost child, above the scroll view and splash.
            _collectionView.addView(_paywallView, -1);
            // Initialize and configure the animation
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);
            animation.setFillAfter(true);
            animation.setRepeatCount(0);
            animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // The fade holds its final frame; clearing the animation at the end leaves the
                    // view drawn normally.
                    _paywallView.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }
            });
            _paywallView.setAnimation(animation);
        } else {
            _paywallView.setVisibility(View.VISIBLE);
        }
        _paywallView.updateAuthenticationState();
        _collectionElement.setPaywallShown(true);
        if (_paywallViewSavedState != null) {
            _paywallView.onRestoreInstanceState(_paywallViewSavedState);
            _paywallViewSavedState = null;
        }
    }

    /**
     * Animates the paywall away when it is attached to a window; otherwise it is only set to GONE,
     * since an animation would not run.
     */
    private void hidePaywall() {
        if (_paywallView != null && _paywallView.getVisibility() == View.VISIBLE) {
            if (_paywallView.isAttachedToWindow()) {
                _paywallView.hidePaywall();
            } else {
                _paywallView.setVisibility(View.GONE);
            }
        }
    }

    // Refreshes the collection if it is still a shell and records the top-level collection for the drawer.
    private boolean refreshCollection() {
        try {
            boolean result = true;
            CollectionElement collectionElement = getCollectionElement();
            Collection collection = (Collection) collectionElement.getContentElement();
            if (collection.isShell()) {
                // The operation is shown on the splash and this executor thread blocks until it
                // ends.
                final EntityRefreshOperation op = collection.refresh();
                setPendingOperation(op);
                op.waitForCompletion();
                if (op.getState().equals(OperationState.COMPLETED)) {
                    if (collectionElement.isTopLevelCollection()) {
                        // We found a top-level Collection so we use it as the collection to open
                        synchronized (this) {
                            _drawerCollectionElement = collectionElement;
                        }
                    }
                } else {
                    result = false;
                }
            } else {
                CollectionElement drawerCollectionElement;
                synchronized (this) {
                    drawerCollectionElement = _drawerCollectionElement;
                }
                if (drawerCollectionElement == null) {
                    if (collectionElement.isTopLevelCollection()) {
                        // We found a top-level Collection so we use it as the collection to open
                        synchronized (this) {
                            _drawerCollectionElement = collectionElement;
                        }
                    }
                }
            }
            return result;
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to update shell Collection");
        }
        return false;
    }

    /**
     * Checks the collection reference for an update, shows it on the splash and blocks; true only
     * when the operation ends COMPLETED. Exceptions give false.
     */
    private boolean updateCollection() {
        boolean result = false;
        try {
            CollectionElement collectionElement = getCollectionElement();
            UnversionedReference<ContentElement> reference = collectionElement.getUnversionedReference();
            EntityUpdateCheckOperation op = reference.checkForUpdate();
            setPendingOperation(op);
            op.waitForCompletion();
            if (op.getState().equals(OperationState.COMPLETED)) {
                result = true;
            }
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to update Collection");
        }
        return result;
    }

    /**
     * Same pattern as updateCollection but using the reference's visibility check.
     */
    private boolean updateVisibility() {
        boolean result = false;
        try {
            CollectionElement collectionElement = getCollectionElement();
            UnversionedReference<ContentElement> reference = collectionElement.getUnversionedReference();
            EntityUpdateCheckOperation op = reference.checkForVisibility();
            setPendingOperation(op);
            op.waitForCompletion();
            if (op.getState().equals(OperationState.COMPLETED)) {
                result = true;
            }
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for visibility");
        }
        return result;
    }

    /**
     * Runs the visibility check only when the reference asks for one, showing the splash first. It
     * returns the check result, or false when no check was due.
     */
    private boolean updateCollectionVisibilityIfNecessary() {
        boolean result = false;
        boolean shouldUpdate;
        synchronized (this) {
            shouldUpdate = _collectionElement != null && _collectionElement.getUnversionedReference().shouldTryAutoVisibilityUpdate();
        }
        if (shouldUpdate) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _splashScreenView.setVisibility(View.VISIBLE);
                }
            });
            result = updateVisibility();
        }
        return result;
    }

    /**
     * Refreshes a shell publication or checks an existing one for updates, then takes its
     * top-level content as both the collection and the drawer element. Returns true when setup may
     * go on.
     */
    private boolean refreshPublicationOrAutoUpdate() {
        boolean result;
        try {
            synchronized (this) {
                _publication = MainApplication.getPublication();
            }
            if (_publication.getCurrent().isShell() || _publication.shouldTryAutoUpdate() || _publication.shouldForceAutoUpdate()) {
                final Operation op;
                if (_publication.getCurrent().isShell()) {
                    DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Publication refreshing for the first time.");
                    op = _publication.getCurrent().refresh();
                } else {
                    DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Publication forced to check for update first.");
                    op = _publication.checkForUpdate();
                }
                setPendingOperation(op);
                op.waitForCompletion();
                // update(false) runs under the lock, since other threads read _publication's
                // current version through it.
                synchronized (this) {
                    _publication.update(false);
                }

                // Technically if the refresh op fails we still have a valid Publication.
                if (!op.getState().equals(OperationState.COMPLETED) || _publication.getCurrent().getTopLevelContent() == null) {
                    return !_publication.getCurrent().isShell() && !_publication.shouldForceAutoUpdate();
                }
            }

            CollectionElement collectionElement = _publication.getCurrent().getTopLevelContent();
            synchronized (this) {
                _collectionElement = collectionElement;
                _drawerCollectionElement = collectionElement;
                result = true;
            }
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to update shell Publication");
            result = false;
        }
        return result;
    }

    // Returns the status of opening the load at target (possibly recursively).
    private LoadAtStatus handleLoadAtTarget(LoadAtTarget loadAtTarget) {
        CollectionScrollPosition scrollPosition;
        String focusEntityName = loadAtTarget.target.name;
        // Recorded before the load so that updateDisplayIfNecessary sees a resolved target even
        // when a recursive call replaces it.
        _loadAtTarget = loadAtTarget;
        LoadAtStatus status = doLoadAt(loadAtTarget);
        if (LoadAtStatus.SUCCESS == status) {
            if (loadAtTarget.target instanceof LoadAt.CollectionTarget) {
                // handle collection target

                // check if the loadAt collection matches the collection from the iteration
                CollectionElement loadAtCollectionElement = getCollectionElement((Collection) _collectionElement.getContentElement(),
                        loadAtTarget);
                Collection loadAtCollection = (Collection) loadAtCollectionElement.getContentElement();

                // A parent collection with a child target: the parent becomes the current
                // collection, refreshed if a shell and updated if due, then the child is resolved
                // inside it.
                if (loadAtTarget.target == _loadAt.getParentTarget() && _loadAt.getChildTarget() != null) {
                    if (loadAtCollection.isShell()) {
                        // Call refresh synchronously before we move on to the next step.
                        if (LoadAtStatus.SUCCESS != refreshCollection(loadAtCollection)) {
                            return LoadAtStatus.FAILED;
                        }
                    }
                    _collectionElement = loadAtCollectionElement;

                    if (_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && _networkUtils.isOnline() || _collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                        updateCollection();
                    }
                    LoadAtTarget nextLoadAtTarget = new LoadAtTarget(LoadAt.Type.LOAD_VIA_FIND_ELEMENT, _loadAt.getChildTarget());
                    status = handleLoadAtTarget(nextLoadAtTarget);
                    return status;
                }

                // if the parent target is the last target, determine if collection target should be opened to self
                Collection.OpenTo openTo = ((LoadAt.CollectionTarget)loadAtTarget.target).openTo;
                if (openTo == null) {
                    openTo = loadAtCollection.getOpenTo();
                }
                if (openTo != null && openTo == Collection.OpenTo.CONTENT_VIEW) {
                    // open collection element and return
                    if (loadAtCollection.isShell()) {
                        // Call refresh synchronously before we move on to the next step.
                        if (LoadAtStatus.SUCCESS != refreshCollection(loadAtCollection)) {
                            return LoadAtStatus.FAILED;
                        }
                    }
                    _collectionElement = loadAtCollectionElement;
                    if (_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && _networkUtils.isOnline() || _collectionElement
                            .getUnversionedReference().shouldForceAutoUpdate()) {
                        updateCollection();
                    }
                    return LoadAtStatus.SUCCESS;
                }
            }

            // handle article target
            // do nothing...
        } else {
            // handle errors
            if (shouldTryLoadViaLocalCache(loadAtTarget)) {
                CollectionElement dummyCollectionElement = createDummyCollectionElement();
                synchronized (this) {
                    _collectionElement = dummyCollectionElement;
                }
                LoadAtTarget nextLoadAtTarget = new LoadAtTarget(LoadAt.Type.LOAD_VIA_LOCAL_CACHE, loadAtTarget.target);
                _needsSharedResourceUpdate.set(_networkUtils.isOnline());
                status = handleLoadAtTarget(nextLoadAtTarget);
                return status;
            } else if (shouldTryLoadViaGetEntity(status, loadAtTarget)) {
                CollectionElement dummyCollectionElement = createDummyCollectionElement();
                synchronized (this) {
                    _collectionElement = dummyCollectionElement;
                }
                LoadAtTarget nextLoadAtTarget = new LoadAtTarget(LoadAt.Type.LOAD_VIA_GET_ENTITY, loadAtTarget.target);
                _needsSharedResourceUpdate.set(_networkUtils.isOnline());
                status = handleLoadAtTarget(nextLoadAtTarget);
                return status;
            }
        }

        // The scroll position is set on whichever collection element is current after any
        // replacement above.
        if (LoadAtStatus.SUCCESS == status || LoadAtStatus.RESTRICTED == status) {
            scrollPosition = new CollectionScrollPosition(focusEntityName);
            synchronized (this) {
                _collectionElement.setScrollPosition(scrollPosition,
                        new NavigationController.ScrollDescriptor(this, false), false);
            }
        }

        return status;
    }

    /**
     * Builds a sideloaded placeholder collection that opens to its content view. A random UUID
     * serves as its href, entity id and name, so each placeholder is distinct.
     */
    private CollectionElement createDummyCollectionElement() {
        CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
        collectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
        collectionDescriptor.selfHref = UUID.randomUUID().toString();
        collectionDescriptor.entityId = collectionDescriptor.selfHref;
        collectionDescriptor.name = collectionDescriptor.selfHref;
        collectionDescriptor.isSideloaded = true;
        Collection collection = _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);
        return _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
    }

    /**
     * Only a FIND_ELEMENT attempt falls back to the local cache, whatever status it failed with.
     */
    private boolean shouldTryLoadViaLocalCache(LoadAtTarget priorLoadAtTarget) {
        return LoadAt.Type.LOAD_VIA_FIND_ELEMENT == priorLoadAtTarget.type;
    }

    /**
     * GET_ENTITY is tried only after a LOCAL_CACHE attempt, only with a get-entity href, and only
     * for NOT_FOUND or a RESTRICTED collection target.
     */
    private boolean shouldTryLoadViaGetEntity(LoadAtStatus loadAtStatus, LoadAtTarget priorLoadAtTarget) {
        if (_publication.getCurrent().getGetEntityHref() == null) {
            // can't attempt get entity if we don't have a href
            return false;
        } else if (LoadAt.Type.LOAD_VIA_LOCAL_CACHE != priorLoadAtTarget.type) {
            // get entity is only tried after the local cache attempt
            return false;
        } else if (LoadAtStatus.NOT_FOUND == loadAtStatus) {
            return true;
        } else if (LoadAtStatus.RESTRICTED == loadAtStatus && priorLoadAtTarget.target instanceof LoadAt.CollectionTarget) {
            return true;
        }
        return false;
    }

    /**
     * The paywall applies when the element has no parent collection or its collection is
     * sideloaded, and the content is not visible. The cast requires the content to be a
     * FilteredCollection.
     */
    private boolean shouldShowPaywall() {
        return (_collectionElement.getCollection() == null || _collectionElement.getCollection().isSideloaded()) &&
                !((FilteredCollection) _collectionElement
                .getContentElement()).isVisible();
    }

    /**
     * Outcome of resolving a load-at target. SUCCESS and RESTRICTED end the step; NOT_FOUND can
     * lead to a fallback; FAILED is retried later.
     */
    private enum LoadAtStatus {
        READY,
        PENDING,
        SUCCESS,
        NOT_FOUND,
        RESTRICTED,
        FAILED;
    }

    /**
     * Starts the load-at operation on the current collection and blocks. An exception from the
     * wait is ignored, because the status comes from the operation's final state.
     */
    private LoadAtStatus doLoadAt(LoadAtTarget loadAtTarget) {
        final CollectionElement collectionElement = getCollectionElement();
        final Collection collection = (Collection) collectionElement.getContentElement();
        final CollectionLoadElementsOperation op = collection.loadAtAsync(collection, loadAtTarget);
        setPendingOperation(op);

        try {
            op.waitForCompletion();
        } catch (Exception e) {
            // nop
        }
        LoadAtStatus status;
        if (op.getState() == OperationState.COMPLETED) {
            CollectionElement loadAtCollectionElement = getCollectionElement(collection, loadAtTarget);
            // The load completed but no matching element is in the chunks, which is treated as
            // restricted content.
            if (loadAtCollectionElement == null) {
                status = LoadAtStatus.RESTRICTED;
            } else {
                status = LoadAtStatus.SUCCESS;
            }
        } else {
            Throwable throwable = op.getThrowable();
            // A 404 response or a NOT_FOUND error code counts as not found; any other failure is
            // FAILED.
            if (throwable instanceof DistributionException && (404 == ((DistributionException) throwable).
                    getResponseCode() || ViewerExceptionCode.NOT_FOUND == ((DistributionException) throwable).
                    getErrorCode())) {
                status = LoadAtStatus.NOT_FOUND;
            } else {
                status = LoadAtStatus.FAILED;
            }
        }

        return status;
    }

    /**
     * Scans every chunk's element copy in order and returns the first element whose name matches
     * the target case-insensitively and whose type fits it (collection for a collection target,
     * article for an article target), or null.
     */
    private CollectionElement getCollectionElement(Collection collection, LoadAtTarget loadAtTarget) {
        List<ISignalingPagedChunk> chunks = collection.getChunks().getChunks();
        for (ISignalingPagedChunk chunk : chunks) {
            List<CollectionElement> collectionElements = chunk.getElementsClone();
            for (CollectionElement element : collectionElements) {
                ContentElement contentElement = element.getContentElement();
                if (contentElement.getName().equalsIgnoreCase(loadAtTarget.target.name)) {
                    if ((loadAtTarget.target instanceof LoadAt.CollectionTarget && contentElement instanceof Collection) || (loadAtTarget
                            .target instanceof LoadAt.ArticleTarget && contentElement instanceof Article)) {
                        return element;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Refreshes the given collection, showing the operation on the splash, and maps the outcome to
     * SUCCESS or FAILED. An interrupted wait or an OperationException gives FAILED.
     */
    private LoadAtStatus refreshCollection(Collection collection) {
        try {
            final EntityRefreshOperation op = collection.refresh();
            setPendingOperation(op);
            op.waitForCompletion();
            if (!op.getState().equals(OperationState.COMPLETED)) {
                // refresh operation failed for some reason
                return LoadAtStatus.FAILED;
            }
        } catch (InterruptedException | OperationException e) {
            // or we had a problem talking to the back end
            return LoadAtStatus.FAILED;
        }
        return LoadAtStatus.SUCCESS;
    }
}
