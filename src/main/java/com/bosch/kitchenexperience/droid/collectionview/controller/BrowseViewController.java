/*
 * Shows one collection element as a scrolling card view. It displays the element's current
 * filtered collection and blocks it from being purged while shown. On background threads it
 * refreshes shell collections or checks for newer versions, and swaps the displayed collection
 * when the element's content changes. When a collection's card matrix is ready on the main thread,
 * it builds the card adapter and background image, then watches the first laid-out cards until
 * their downloads finish. Focus comes from fragment start/stop signals and from changes in
 * distance to the focused element; gaining focus triggers update checks and analytics, and every
 * signal handler added in the constructor is removed in unloadController.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.analytics.ArticleEvents;
import com.bosch.kitchenexperience.droid.analytics.BannerEvents;
import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.analytics.SearchEvents;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.browseview.BrowseViewLayoutManager;
import com.bosch.kitchenexperience.droid.browseview.CardAdapter;
import com.bosch.kitchenexperience.droid.browseview.view.BrowseView;
import com.bosch.kitchenexperience.droid.browseview.view.CardView;
import com.bosch.kitchenexperience.droid.browseview.view.UpdatePill;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.chrome.ChromeStyleDescriptor;
import com.bosch.kitchenexperience.droid.chrome.ChromeViewType;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.collectionview.view.DpsSwipeRefreshView;
import com.bosch.kitchenexperience.droid.collectionview.view.EntityView;
import com.bosch.kitchenexperience.droid.collectionview.view.SplashScreenView;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.glide.DpsGlideUrl;
import com.bosch.kitchenexperience.droid.model.CardMatrix;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.Layout;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.operation.exceptions.ModelObjectException;
import com.bosch.kitchenexperience.droid.operation.exceptions.OperationException;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.operation.update.EntityUpdateCheckOperation;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.PerformanceLogger;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.CalledFromWrongThreadException;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds on AbstractEntityViewController and calls its splash screen, update pill, paywall,
 * content element and loading/downloading completion hooks; most heavy work is posted to the
 * background executor, and view work is posted back with runOnUiThread.
 */
public class BrowseViewController extends AbstractEntityViewController {

    /** Settings service for getting download urls. */
    private final SettingsService _settingsService;
    /** Network utilities. */
    private final NetworkUtils _networkUtils;
    /** Events for tracking Collections. */
    private final CollectionEvents _collectionEvents;
    /** Events for tracking Articles. */
    private final ArticleEvents _articleEvents;
    /** Events for tracking Banners. */
    private final BannerEvents _bannerEvents;
    /** Events for tracking Searches. */
    private final SearchEvents _searchEvents;
    /** Executes background tasks. */
    private final BackgroundExecutor _executor;
    /** Manages purge blocks and ensures entities are purged. */
    private final PurgeManager _purgeManager;
    /** Holds useful authentication information. */
    private final AuthenticationModel _authenticationModel;
    /** Pins updated collections when necessary. */
    private final PinManager _pinManager;
    /** Holds chrome customization settings from the themed layout. */
    private final ChromeCustomization _chromeCustomization;
    /**
     * The element whose unversioned reference is observed for version changes; its content element
     * is what gets cast to FilteredCollection and swapped in.
     */
    private final CollectionElement _collectionElement;
    /** The container view that holds {@link #_browseView}. */
    private final EntityView _containerView;
    /**
     * Looked up by id inside _containerView; whether its direct parent is a DpsSwipeRefreshView
     * decides if pull-to-refresh is wired up.
     */
    private final BrowseView _browseView;
    /** Non-null if the parent of {@link #_browseView} is a {@link DpsSwipeRefreshView}. */
    private final DpsSwipeRefreshView _swipeRefreshView;
    /**
     * Stays as laid out until cardMatrixReady finds a layout that uses a background image, then is
     * made visible and filled with the loaded image.
     */
    private final ImageView _backgroundImage;
    /**
     * Created with a reference to this controller and installed as the BrowseView's layout
     * manager; its state is also saved and restored through the instance state bundle.
     */
    private final BrowseViewLayoutManager _layoutManager;
    /**
     * Kept in fields, like the two handlers below, so that unloadController can remove the same
     * instances it registered.
     */
    private final Signal.Handler<Void> _fragmentStartedHandler;
    private final Signal.Handler<Void> _fragmentStoppedHandler;
    private final Signal.Handler<Void> _deviceFlippedHandler;
    /** The displayed {@link FilteredCollection} for this BrowseView. This may change even if the
     * {@link CollectionElement} stays the same, because {@link #_collectionElement} may have been
     * updated. */
    private FilteredCollection _collection;
    /**
     * The matrix most recently turned into an adapter; null until the first cardMatrixReady and
     * compared by identity so the same matrix is never set up twice.
     */
    private CardMatrix _cardMatrix = null;
    /**
     * Null until the first finished layout collects the laid-out CardViews; afterwards holds the
     * cards whose first download is still pending, and an empty list means initial downloading is
     * done.
     */
    private List<CardView> _pendingCardViewDownloads = null;
    /**
     * Set when a matrix became ready while content loading was prevented; setPreventContentLoading
     * replays the matrix setup once prevention is lifted. Volatile so a write on one thread is
     * seen on another.
     */
    private volatile boolean _needsToSetMatrix = false;
    /**
     * Zero means this BrowseView is the focused one; setDistanceFromFocusCollectionElement
     * compares the old and new values to detect gaining or losing focus.
     */
    private int _distanceFromFocusElement;
    /**
     * These four cache the last applied insets so setMaxDimensions only touches layout params when
     * a computed value actually changes.
     */
    private int _topMargin = 0;
    private int _bottomMargin = 0;
    private int _rightPadding = 0;
    private int _leftPadding = 0;
    /**
     * True while the pull-to-refresh indicator is on screen; needsUpdatePill hides the pill during
     * that time.
     */
    private boolean _refreshUIShown = false;

    /**
     * Starts true so the first run of _updateCollectionRunnable does an update; getAndSet(false)
     * collapses several queued requests into one, and failed or impossible updates set it back to
     * true so a later trigger retries.
     */
    private final AtomicBoolean _needsCollectionUpdate = new AtomicBoolean(true);
    /** Updates this BrowseView to use the latest {@link FilteredCollection} if
     * {@link #_collectionElement} has been updated. This can involve a blocking download of
     * metadata. */
    private final Runnable _updateCollectionRunnable = new Runnable() {
        @Override
        public void run() {
            // Locks this Runnable instance, so two executor threads running it at once take turns
            // instead of updating concurrently.
            synchronized (this) {
                // For example, with two queued runs and the flag true, the first clears it and
                // updates while the second sees false and returns, unless something set the flag
                // again in between.
                if (_needsCollectionUpdate.getAndSet(false)) {
                    updateCollection(true);
                }
            }
        }
    };
    /**
     * Reacts to sign-in: for each change whose property is isSignedIn and whose new value is true,
     * it flags and queues a collection update so content gated by sign-in is fetched again.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler =
        new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> change : data) {
                if ("isSignedIn".equals(change.getPropertyName()) && (Boolean) change.getNewValue()) {
                    // Update the collection data from the backend since we just signed in.
                    _needsCollectionUpdate.set(true);
                    // Queued on the executor because updateCollection blocks on downloads and
                    // throws if called on the main thread.
                    _executor.execute(_updateCollectionRunnable);
                }
            }
        }
    };
    /** Creates the CardMatrix on the main thread. */
    private final Runnable _cardMatrixReadyRunnable = new Runnable() {
        @Override
        public void run() {
            // While content loading is prevented, only a marker is recorded;
            // setPreventContentLoading runs this Runnable again when prevention is turned off.
            if (_preventContentLoading) {
                _needsToSetMatrix = true;
            } else {
                // cardMatrixReady throws off the main thread, so this Runnable is posted with
                // runOnUiThread or run from setPreventContentLoading.
                cardMatrixReady(_collection.getMatrix());
            }
        }
    };
    /**
     * Set after a shell collection was refreshed so that updateCollection skips the very next
     * update check once.
     */
    private AtomicBoolean _justRefreshedCollection = new AtomicBoolean(false);
    /**
     * True while an update check started by this controller is in flight; shared by the focus
     * check and the forced refresh so one of them does not start a second check.
     */
    private AtomicBoolean _updateRunning = new AtomicBoolean(false);
    /**
     * Used when this view gains focus: starts an update check for the element unless one is
     * already running or the collection is missing or still a shell.
     */
    private final Runnable _checkForCollectionUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                // getAndSet(true) both tests and claims the running flag; if it was already true
                // another check is in flight and this run does nothing.
                if (!_updateRunning.getAndSet(true)) {
                    if (_collection != null && !_collection.isShell()) {
                        // The blocking wait runs in its own executor task, and its finally block
                        // clears the running flag so an interrupt or operation failure never
                        // leaves it stuck at true.
                        _executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _collectionElement.getUnversionedReference().checkForUpdate()
                                        .waitForCompletion();
                                } catch (InterruptedException e) {
                                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for " +
                                            "update");
                                } catch (OperationException e) {
                                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
                                } finally {
                                    _updateRunning.set(false);
                                }
                            }
                        });
                    } else {
                        // Shell or missing collections are not checked here, so the claimed flag
                        // is released at once.
                        _updateRunning.set(false);
                    }
                }
            }
        }
    };
    /** Runnable to force an update regardless of the auto update settings or connectivity of the
     * device. */
    private final Runnable _forceUpdateCollectionRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the executor from the swipe refresh listener; it waits for the check using
            // the two-argument checkForUpdate form, which this class uses only here.
            if (_collection != null && !_collection.isShell()) {
                // Set without testing first, so a focus check that starts meanwhile sees an update
                // running and skips.
                _updateRunning.set(true);
                UnversionedReference<ContentElement> ref =
                        _collectionElement.getUnversionedReference();
                try {
                    ref.checkForUpdate(false, true).waitForCompletion();
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for update");
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
                } finally {
                    _updateRunning.set(false);
                }
                // When the check found something to apply, it is applied exactly as if the user
                // had tapped the update pill, which queues the collection update.
                if (hasAppliableUpdate()) {
                    onUpdatePillTapped(_updatePill);
                }

                // The refresh spinner must be stopped on the UI thread; the pill is then
                // recomputed because needsUpdatePill depends on _refreshUIShown.
                if (_swipeRefreshView != null) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _swipeRefreshView.setRefreshing(false);
                        }
                    });

                    // Cleared here as well as in refreshUiHidden, so the pill can reappear right
                    // away instead of waiting for the hide callback.
                    _refreshUIShown = false;
                    updateUpdatePill();
                }
            }
        }
    };
    /**
     * Reacts to reference changes: a new latestVersion on a non-shell collection refreshes the
     * update pill, while a new currentVersion while this view is not visible swaps content in the
     * background, out of the user's sight.
     */
    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>
            _collectionCanUpdateChangeHandler = new Signal.Handler<
            List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> changes) {
            for (PropertyChange<UnversionedReference<ContentElement>> change : changes) {
                if ("latestVersion".equals(change.getPropertyName()) &&
                        !_collection.isShell()) {
                    // Show update pill.
                    updateUpdatePill();
                } else if ("currentVersion".equals(change.getPropertyName())
                        && !isVisible()) {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Passes false so the swap does not queue yet another update check.
                            updateCollection(false);
                        }
                    });
                }
            }
        }
    };
    /**
     * Posted to the executor from onFocus each time this view gains focus; it records open, view
     * and search result events for the element.
     */
    private final Runnable _trackAnalyticsRunnable = new Runnable() {
        @Override
        public void run() {
            // Await ready latch so that the trackView() event has the right result count.
            try {
                _browseView.getReadyLatch().await();
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.ANALYTICS, "Interrupted while waiting for readyLatch for " +
                        "Analytics");
            }

            // Both open and view are recorded on every focus, after the ready latch is released.
            _collectionEvents.trackOpen(_collectionElement, _collectionContext);
            _collectionEvents.trackView(_collectionElement, _collectionContext);

            // The leading chunk's totalSize is reported as the search result count, which is why
            // the ready latch is awaited first.
            ISignalingPagedChunk chunk = _browseView.getCollection().getLeadingChunk();

            _searchEvents.trackSearchViewResults(_collectionElement,
                    chunk.totalSize());
        }
    };

    /**
     * The order matters: dependencies and signal handlers are set up first, then the views and
     * layout manager, then the initial collection is swapped in, and only then is the initial
     * focus state applied.
     */
    public BrowseViewController(CollectionContext collectionContext,
                                CollectionElement collectionElement,
                                int distanceFromFocusCollectionElement, int viewableElementIndex,
                                boolean preventContentLoading, ThreadUtils threadUtils,
                                BackgroundExecutor executor, SettingsService settingsService,
                                DeviceUtils deviceUtils, ViewFactory viewFactory,
                                NetworkUtils networkUtils, CollectionEvents collectionEvents,
                                ArticleEvents articleEvents, BannerEvents bannerEvents,
                                SignalFactory signalFactory, PurgeManager purgeManager,
                                AuthenticationModel authenticationModel, SearchEvents searchEvents,
                                PinManager pinManager, ChromeCustomization chromeCustomization) {
        super(collectionContext, collectionElement, null, distanceFromFocusCollectionElement,
                viewableElementIndex, preventContentLoading, viewFactory, executor, threadUtils,
                deviceUtils, signalFactory);
        // Fills any injected members of this object from the application graph before the rest of
        // the constructor uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _settingsService = settingsService;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _searchEvents = searchEvents;
        _executor = executor;
        _purgeManager = purgeManager;
        _authenticationModel = authenticationModel;
        _pinManager = pinManager;
        _chromeCustomization = chromeCustomization;
        _collectionElement = collectionElement;
        // Registered before the initial swap so version changes that arrive while the first
        // collection is shown are not missed.
        _collectionElement.getUnversionedReference().getChangedSignal().add(
                _collectionCanUpdateChangeHandler);
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        _distanceFromFocusElement = distanceFromFocusCollectionElement;

        _containerView = viewFactory.createBrowseView(collectionContext.getActivity());
        _browseView = (BrowseView) _containerView.findViewById(R.id.browse_view);
        // Pull-to-refresh exists only when the BrowseView's direct parent is a
        // DpsSwipeRefreshView; otherwise _swipeRefreshView is null and every refresh path checks
        // for that.
        if (_browseView.getParent() instanceof DpsSwipeRefreshView) {
            _swipeRefreshView = (DpsSwipeRefreshView) _browseView.getParent();
            // Showing or hiding the refresh indicator flips _refreshUIShown and recomputes the
            // pill; a completed pull queues the forced update on the executor.
            _swipeRefreshView.setOnRefreshListener(new DpsSwipeRefreshView.OnDpsRefreshListener() {
                @Override
                public void refreshUiShown() {
                    _refreshUIShown = true;
                    updateUpdatePill();
                }

                @Override
                public void refreshUiHidden() {
                    _refreshUIShown = false;
                    updateUpdatePill();
                }

                @Override
                public void onRefresh() {
                    // This is called from the ui thread.
                    _executor.execute(_forceUpdateCollectionRunnable);
                }
            });

            // The refresh indicator takes the update pill's style: its color scheme is set only
            // when both primary and secondary colors exist, and its background color is set
            // independently.
            ChromeStyleDescriptor styleDescriptor = _chromeCustomization.getStyleDescriptorFor(
                    ChromeViewType.UPDATE_PILL_STYLE);
            if (styleDescriptor != null) {
                if (styleDescriptor.primaryColor != null && styleDescriptor.secondaryColor != null) {
                    _swipeRefreshView.setColorSchemeColors(styleDescriptor.primaryColor,
                            styleDescriptor.secondaryColor);
                }

                if (styleDescriptor.backgroundColor != null) {
                    _swipeRefreshView.setProgressBackgroundColorSchemeColor(
                            styleDescriptor.backgroundColor);
                }
            }

        } else {
            _swipeRefreshView = null;
        }
        _backgroundImage = (ImageView) _containerView.findViewById(R.id.browse_view_background);
        // Passing this lets the layout manager report finished layouts back through
        // onLayoutManagerLayoutChildrenFinished.
        _layoutManager = new BrowseViewLayoutManager(_threadUtils, executor, _networkUtils,
                _collectionEvents, _articleEvents, _bannerEvents, this, _chromeCustomization);
        _browseView.setLayoutManager(_layoutManager);

        // Fragment start and stop only change focus for the BrowseView at distance zero; others
        // ignore these signals.
        _fragmentStartedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                if (_distanceFromFocusElement == 0) {
                    onFocusFromTopActivity();
                }
            }
        };
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
        _fragmentStoppedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                if (_distanceFromFocusElement == 0) {
                    onUnfocus();
                }
            }
        };
        _collectionContext.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);
        // On an orientation change it reruns setMaxDimensions with null dimensions and the current
        // viewable index, which recomputes the HUD and navigation bar insets.
        _deviceFlippedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                // Recalculate the size-aware layout when the orientation changes.
                setMaxDimensions(null, getViewableElementIndex());
            }
        };
        _collectionContext.getActivity().getDeviceFlippedSignal().add(_deviceFlippedHandler);

        // Top-level elements also listen to the publication and to the drawer element's reference;
        // unloadController removes these under the same condition.
        if (_collectionContext.isTopLevelElement()) {
            _collectionContext.getPublication().getChangedSignal()
                    .add(_publicationCanUpdateChangeHandler);
            _collectionContext.getDrawerCollectionElement().getUnversionedReference()
                    .getChangedSignal().add(_tlcCanUpdateChangeHandler);
        }

        // Asks the reference to update without forcing before its content element is read for the
        // initial display.
        _collectionElement.getUnversionedReference().update(false);

        // Initially display the current contents of the Collection.
        ContentElement initialContent = _collectionElement.getContentElement();
        // triggerUpdate is true here, so the first swap also queues a check for a newer
        // collection.
        swapCollection((FilteredCollection) initialContent, true);

        // Non-focused views are explicitly unfocused so the BrowseView and its layout manager
        // start in a known state.
        if (_distanceFromFocusElement == 0) {
            onFocusFromBottomActivity();
        } else {
            onUnfocus();
        }
    }

    /**
     * Sets the current _collection to a new Collection.
     *
     * @param newCollection The new Collection.
     * @param triggerUpdate Whether to trigger updating the new collection after it has been set.
     * @return Whether the collection has been updated.
     */
    private boolean swapCollection(FilteredCollection newCollection, boolean triggerUpdate) {
        // Works by identity: the same object, null included, is a no-op that returns false; any
        // other object is installed and the method returns true.
        boolean swapped = false;
        if (newCollection == _collection) {
            DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Not swapping collections. Collections are " +
                            "the same. %s", newCollection != null ? newCollection.getId() : null);
        } else {
            // The new collection is blocked from purging before the old one is released, so
            // neither is ever unprotected during the switch.
            if (newCollection != null) {
                // Block purge so that the Collection does not get purged while it is displayed.
                _purgeManager.registerPurgeBlocker(newCollection, this, false);
            }

            // We can pin the updated collection if the collection has previously been loaded AND
            // there is a new collection.
            if (_collection != null && newCollection != null) {
                // Pinning compares old and new, so it only runs when both exist, which means never
                // on the very first load.
                _pinManager.pinUpdatedCollectionIfNecessary(_collectionElement,
                                                            _collection, newCollection);
            }

            if (_collection != null) {
                // Releases the blocker taken when the old collection was swapped in, using the
                // same collection and owner.
                _purgeManager.unregisterPurgeBlocker(_collection, this,
                        false, true);
            }

            DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x) swapCollection \"%s\" for " +
                            "collection \"%s\"", _browseView.hashCode(), _collection == null ? null :
                    _collection.getName(), newCollection != null ? newCollection.getName() : null);
            // From here on every queued Runnable and handler reads the new collection through this
            // field.
            _collection = newCollection;

            if (_swipeRefreshView != null) {
                // Search collections disable scrolling on the swipe refresh view; other
                // collections enable it.
                _swipeRefreshView.setScrollEnabled(!_collection.isSearch());
            }

            // We must update the CollectionElement on the main thread regardless of whether swapping
            // collections took place on the main thread.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Keep the splash screen up while the collection is not distilled yet.
                    if (!_collection.isDistilled(_collectionContext.getActivity())) {
                        showSplashScreen(false);
                    }
                    // The content element is always set on the UI thread, even when the swap ran
                    // on a background thread.
                    setContentElement(_collection);
                }
            });

            // Waits in the background for the BrowseView's ready latch, then logs render timing,
            // refreshes the pill and hides the splash screen on the UI thread.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        _browseView.getReadyLatch().await();
                    } catch (InterruptedException e) {
                        DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Interrupted while waiting for " +
                                "readyLatch");
                    }
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "BrowseView loaded for: %s",
                            DpsLog.getName(_collection));
                    if (MainApplication.isPerformance()) {
                        PerformanceLogger.timeStamp("BROWSEVIEW_RENDER", "BrowseView rendered "
                                + DpsLog.getName(_collection)
                                + PerformanceLogger.ENTITY_ID + _collection.getEntityId());
                    }

                    // Since we have a new collection, update our Update pill.
                    updateUpdatePill();

                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Ends the splash screen that the UI-thread task shows for collections
                            // that are not yet distilled.
                            hideSplashScreen(SplashScreenView.AnimationType
                                    .TWO_STAGE_FADE_AND_HIDE);
                        }
                    });
                }
            });
            // Queues an update with the flag set so updateCollection runs against the newly
            // installed collection.
            if (triggerUpdate) {
                _needsCollectionUpdate.set(true);
                // Queue a check to get any updated collections.
                _backgroundExecutor.execute(_updateCollectionRunnable);
            }

            swapped = true;
        }
        return swapped;
    }

    @Override
    protected boolean needsUpdatePill() {
        // Example: an update is available but the user is pulling to refresh, so _refreshUIShown
        // is true and no pill is shown.
        return hasAppliableUpdate() && !_refreshUIShown;
    }

    @Override
    protected boolean hasAppliableUpdate() {
        // An update counts if the base class has one or if the collection element itself can
        // update.
        return super.hasAppliableUpdate() || _collectionElement.canUpdate();
    }

    @Override
    public void onUpdatePillTapped(UpdatePill pill) {
        // Updates the reference first, then flags and queues a collection update so the newer
        // content element is swapped into view.
        _collectionElement.getUnversionedReference().update(true);
        _needsCollectionUpdate.set(true);
        super.onUpdatePillTapped(pill);
        // Queue a check to get any updated collections.
        _executor.execute(_updateCollectionRunnable);
    }

    @Override
    protected String getPaywallTitle() {
        // Paywalls for this view use the displayed collection's title.
        return _collection.getTitle();
    }

    @Override
    public EntityView getView() {
        return _containerView;
    }

    /**
     * Does nothing for BrowseViews; lifecycle changes are not forwarded anywhere from here.
     */
    @Override
    void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) {
    }

    @Override
    boolean hasFinishedDownloading() {
        // A null list means the first layout has not collected cards yet, which counts as not
        // finished.
        return _pendingCardViewDownloads != null && _pendingCardViewDownloads.isEmpty();
    }

    @Override
    boolean hasFinishedLoading() {
        // Loading is finished once a matrix has been applied and the BrowseView has an adapter.
        return _cardMatrix != null && _browseView.getAdapter() != null;
    }

    @Override
    void setPreventContentLoading(boolean preventContentLoading) {
        // The old value is captured before the base class changes it, so the deferred matrix is
        // replayed only on a change from prevented to allowed.
        boolean previousPreventNewDownloads = _preventContentLoading;
        super.setPreventContentLoading(preventContentLoading);

        if (_needsToSetMatrix && previousPreventNewDownloads &&
                !preventContentLoading) {
            _needsToSetMatrix = false;
            _cardMatrixReadyRunnable.run();
        }
    }

    /** Always called on the Main thread. */
    private void cardMatrixReady(CardMatrix matrix) {
        // The adapter and views are created here, so a call from another thread fails fast.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("View creation must be done on the main thread.");
        }

        // Only set up the adapter for a new matrix.
        if (matrix != null && matrix != _cardMatrix && !_isDestroyed) {
            // Skipped for null, for the matrix already applied, and after destruction, so repeated
            // postings of the ready Runnable are harmless.
            _cardMatrix = matrix;
            DpsLog.v(DpsLogCategory.BROWSE_VIEW, "CardMatrix is ready. Setting up BrowseView(%x) " +
                            "for %s %s", _browseView.hashCode(), _collection.getClass()
                            .getSimpleName(),
                    _collection.getEntityId());

            CardAdapter cardAdapter = new CardAdapter(matrix, _collectionContext, _collectionElement,
                    _collection, _threadUtils, _viewFactory);
            _browseView.setAdapter(cardAdapter);
            // There may not be any CardViews. Make sure onFinishedDownloading() is still called.
            if (_cardMatrix.getCount() == 0) {
                // With zero cards no layout ever reports CardViews and no download listener fires,
                // so an empty pending list is created and checked to signal that downloading is
                // done.
                _pendingCardViewDownloads = new ArrayList<>();
                checkIfDoneDownloadingInitialCardViews();
            }

            Layout layout = _collection.getLayout();
            // The background color is applied for every new matrix, whether or not a background
            // image follows.
            _containerView.setBackgroundColor(layout.getBackgroundColor());

            // The image is fetched only when the layout asks for one and the collection has a
            // background href; building the URLs runs on the executor and can throw IOException.
            if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null) {
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The primary URL asks for a background sized to the controller's
                            // maximum dimensions, scaled by the device's image size percentage.
                            final String downSampledUrl = _settingsService.createDeliveryUrl(
                                    _collection.getSelfHref(),
                                    _collection.getDynamicBackgroundHref().getHrefForSize(
                                            _maxDimension.width, _maxDimension.height,
                                            _deviceUtils.getImageSizePercent()));

                            DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION,
                                    "background size %s x %s url: %s",
                                    _maxDimension.width,
                                    _maxDimension.height,
                                    downSampledUrl);

                            // The fallback URL is built from the collection's default thumbnail
                            // href and is dropped when it equals the primary URL.
                            String defaultUrl = _settingsService.createDeliveryUrl(
                                    _collection.getSelfHref(), _collection.getDynamicThumbnailHref().getDefaultHref());

                            // don't pass fallback url if it equals primary url
                            String tempOriginalUrl = defaultUrl.equals(downSampledUrl) ? null : defaultUrl;

                            // A final copy so the UI-thread Runnable below can capture it.
                            final String finalOriginalUrl = tempOriginalUrl;
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _backgroundImage.setVisibility(View.VISIBLE);
                                    Activity activity = _collectionContext.getActivity();
                                    // Skips the image load if the activity was destroyed while the
                                    // URLs were being built.
                                    if (!activity.isDestroyed()) {
                                        // DiskCacheStrategy.SOURCE makes Glide cache the
                                        // downloaded source data on disk; the image is
                                        // center-cropped and cross-faded into the background view.
                                        Glide.with(activity)
                                                .load(new DpsGlideUrl(_collection, null, downSampledUrl, finalOriginalUrl))
                                                .centerCrop()
                                                .crossFade()
                                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                .into(_backgroundImage);
                                    }
                                }
                            });
                        } catch (IOException e) {
                            DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to load " +
                                    "background url");
                        }
                    }
                });
            }

            // Reported only after the adapter and background have been set up for a new matrix.
            onFinishedLoading();
        }
    }

    /** Updates to the latest version of the collection and {@link #_collectionElement}.
     * This method will block on downloads to complete.
     */
    private void updateCollection(boolean triggerUpdate) {
        // Waits on network operations, so it must never run on the main thread.
        if (_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("This is a blocking method. Call from the " +
                    "background.");
        }
        if (_collection != null) {
            // A shell collection is first made usable: a version check when auto-update is forced
            // or tried, otherwise a refresh, with progress shown on the splash screen.
            if (_collection.isShell()) {
                final Operation operation;
                UnversionedReference<ContentElement> ref =
                        _collectionElement.getUnversionedReference();
                if (ref.shouldForceAutoUpdate() || ref.shouldTryAutoUpdate()) {
                    DpsLog.v(DpsLogCategory.BROWSE_VIEW,
                            "Checking for a collection update. force=%b, try=%b, " +
                                    "%s",
                            ref.shouldForceAutoUpdate(), ref.shouldTryAutoUpdate(),
                            _collection.getId());
                    operation = ref.checkForUpdate();
                } else {
                    DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Collection is a shell. Refreshing " +
                            "collection. %s", _collection.getId());
                    operation = _collection.refresh();
                }
                try {
                    // Show the progress of the operation on the splash screen.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSplashScreenView().setOperation(operation, null);
                        }
                    });
                    operation.waitForCompletion();
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected operation exception");
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Collection refresh was interrupted");
                }
                // Example: a refresh that fails with a network error sets the flag so a later
                // focus or update retries, but a ModelObjectException leaves it false so nothing
                // retries.
                if (!operation.getState().equals(OperationState.COMPLETED)) {
                    // Model Object Exception should be fatal. No need to try again.
                    _needsCollectionUpdate.set(!(operation.getThrowable() instanceof ModelObjectException));
                    return;
                }
                // Marks that a refresh just happened so the version check below is skipped once.
                _justRefreshedCollection.set(true);
            }

            // If the element's content differs from what is shown, it is swapped in and this run
            // stops; with triggerUpdate true the swap queues a fresh update that continues against
            // the new collection.
            boolean swappedCollection = swapCollection((FilteredCollection) _collectionElement
                    .getContentElement(), triggerUpdate);
            if (swappedCollection) {
                return;
            } else {
                // Update the Update pill here before we try updates.
                updateUpdatePill();
            }
            // Don't check for an update again right after a refresh.
            if (!_justRefreshedCollection.getAndSet(false)) {
                // Waits on a version check when auto-update is tried and the device is online, or
                // when auto-update is forced regardless of connectivity.
                if ((_collectionElement.getUnversionedReference().shouldTryAutoUpdate() &&
                        _networkUtils.isOnline()) ||
                        _collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {

                    try {
                        final EntityUpdateCheckOperation<?> update =
                                _collectionElement.getUnversionedReference().checkForUpdate();
                        // Show the progress of the update on the splash screen.
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getSplashScreenView().setOperation(update, null);
                            }
                        });

                        update.waitForCompletion();
                        // If a forced check did not complete, the method flags a retry and returns
                        // before showing the card matrix; a failed check that is not forced falls
                        // through and shows the current collection.
                        if (!update.getState().equals(OperationState.COMPLETED)) {
                            if (_collectionElement.getUnversionedReference()
                                    .shouldForceAutoUpdate()) {
                                _needsCollectionUpdate.set(true);
                                return;
                            }
                        } else {
                            // A completed check swaps in the element's content, without queuing
                            // another update.
                            swapCollection((FilteredCollection) _collectionElement.getContentElement(),
                                    false);
                        }
                    } catch (Exception e) {
                        DpsLog.w(DpsLogCategory.NETWORK, e, "Problem checking for updates to " +
                                "Collection");
                    }
                } else {
                    // Without auto-update, a triggered run starts a check but does not wait for
                    // it.
                    if (triggerUpdate && !_justRefreshedCollection.getAndSet(false)) {
                        _collectionElement.getUnversionedReference().checkForUpdate();
                    }
                }
            }

            // Collections the user may not view get the paywall; otherwise the card matrix is set
            // up on the UI thread.
            if (!_collection.isVisible()) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPaywall();
                    }
                });
            } else {
                _threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
            }
        } else {
            // Collection swapping did not take place.  We might have to trigger it later.
            _needsCollectionUpdate.set(true);
        }
    }

    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        // The base class is updated first, which keeps the stored maximum dimensions current for
        // background image URLs.
        super.setMaxDimensions(maxDimensions, viewableElementIndex);
        CollectionActivity activity = _collectionContext.getActivity();

        final ChromeCustomization.HudVisibility hudVisibility = _chromeCustomization.getHudVisibility();

        // Margins/padding will be modified depending on whether the HUD is on or off
        int topMargin = 0;
        int bottomMargin = 0;
        int rightPadding = 0;
        int leftPadding = 0;

        // The top margin applies for the default HUD, or for searches unless the HUD is always on.
        // The soft navigation bar insets apply for the default HUD or for searches.
        if (hudVisibility == ChromeCustomization.HudVisibility.DEFAULT
                || (hudVisibility != ChromeCustomization.HudVisibility.ALWAYS_ON && _collection.isSearch())) {
            // Example: DEFAULT HUD gives action bar plus status bar height; STATUS_BAR_ONLY on a
            // search gives the action bar only; ALWAYS_ON, or any other mode on a non-search
            // collection, keeps zero.
            topMargin = _deviceUtils.getActionBarHeight(activity);

            if (hudVisibility != ChromeCustomization.HudVisibility.STATUS_BAR_ONLY) {
                topMargin += _deviceUtils.getStatusBarHeight();
            }
        }

        // At most one side gets an inset, chosen by where the soft navigation bar sits; bottom
        // gets a margin, left or right gets padding.
        if (hudVisibility == ChromeCustomization.HudVisibility.DEFAULT || _collection.isSearch()) {
            switch (_deviceUtils.getSoftNavigationBarPosition(activity)) {
                case LEFT:
                    leftPadding = _deviceUtils.getSoftNavigationBarWidthInActivity(activity);
                    break;
                case RIGHT:
                    rightPadding = _deviceUtils.getSoftNavigationBarWidthInActivity(activity);
                    break;
                case BOTTOM:
                    bottomMargin = _deviceUtils.getSoftNavigationBarHeightInActivity(activity);
                    break;
                default:
                    break;
            }
        }

        // Update LayoutParams and Padding if necessary
        if (topMargin != _topMargin || bottomMargin != _bottomMargin
                                    || rightPadding != _rightPadding
                                    || leftPadding != _leftPadding) {
            // The insets go on the BrowseView's parent: top and bottom as layout margins, left and
            // right as padding.
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) _browseView.getParent();
            FrameLayout.LayoutParams browseViewLayoutParams = (FrameLayout.LayoutParams) refreshLayout.getLayoutParams();

            // The cache is updated first so the next call compares against the values about to be
            // applied.
            _topMargin = topMargin;
            _bottomMargin = bottomMargin;
            _rightPadding = rightPadding;
            _leftPadding = leftPadding;

            browseViewLayoutParams.topMargin = topMargin;
            browseViewLayoutParams.bottomMargin = bottomMargin;
            refreshLayout.setPadding(leftPadding, 0, rightPadding, 0);
        }
    }

    @Override
    void setDistanceFromFocusCollectionElement(int distanceFromFocusCollectionElement,
                                               boolean visibleToUser) {
        super.setDistanceFromFocusCollectionElement(distanceFromFocusCollectionElement,
                visibleToUser);
        // Only one of the two branches can run: for example 1 to 0 gains focus, 0 to 2 loses
        // focus, and 2 to 1 changes nothing; both require this context's activity to be the
        // current one.
        boolean needsValidate = false;
        // Focus changes only apply when our CollectionContext belongs to the current activity.
        if (_collectionContext.getActivity() == MainApplication.getCurrentActivity() &&
                _distanceFromFocusElement != distanceFromFocusCollectionElement &&
                distanceFromFocusCollectionElement == 0) {
            // We have become the focused BrowseView.
            needsValidate = true;

            onFocusFromLateralStackNavigation();

        } else if (_collectionContext.getActivity() == MainApplication.getCurrentActivity() &&
                _distanceFromFocusElement != distanceFromFocusCollectionElement &&
                _distanceFromFocusElement == 0) {

            onUnfocus();
        }
        // Stored only after the comparisons, which need the previous value.
        _distanceFromFocusElement = distanceFromFocusCollectionElement;
        // Validate the collection for updates.
        if (needsValidate) {
            // A view that just gained focus also checks whether a newer collection exists.
            _executor.execute(_checkForCollectionUpdateRunnable);
        }

        // Ensure that the latest versions of each Collection are being displayed on the BrowseView.
        boolean needsCollectionUpdate = _needsCollectionUpdate.get();
        // Any update that earlier failed or was deferred is retried on every distance change.
        if (needsCollectionUpdate) {
            _executor.execute(_updateCollectionRunnable);
        }
    }

    @Override
    public void unloadController() {
        // Mirrors the constructor: each handler it registered is removed here, then the purge
        // blocker is released and the BrowseView is unloaded.
        super.unloadController();

        _collectionElement.getUnversionedReference().getChangedSignal().remove(
                _collectionCanUpdateChangeHandler);
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
        _collectionContext.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
        _collectionContext.getActivity().getDeviceFlippedSignal().remove(_deviceFlippedHandler);
        if (_collectionContext.isTopLevelElement()) {
            _collectionContext.getPublication().getChangedSignal()
                    .remove(_publicationCanUpdateChangeHandler);
            _collectionContext.getDrawerCollectionElement().getUnversionedReference()
                    .getChangedSignal().remove(_tlcCanUpdateChangeHandler);
        }
        // Releases the purge block taken when the current collection was swapped in.
        if (_collection != null) {
            _purgeManager.unregisterPurgeBlocker(_collection, this,
                    false, true);
        }
        if (_browseView != null) {
            _browseView.unload();
        }
    }

    /** Called when this BrowseView is created as the focused element. */
    private void onFocusFromBottomActivity() {
        // Creation-time focus only tracks and focuses; the swap and update checks in the other
        // focus paths are not needed for a view just built from current content.
        onFocus();
    }

    /**
     * Called when the fragment starts again while this BrowseView is the focused element.
     */
    private void onFocusFromTopActivity() {
        // If our collection was updated in the background, update it before the user sees it.
        swapCollectionIfReferenceIsOutdated();

        onFocus();
        // Validate the collection for updates.
        _executor.execute(_checkForCollectionUpdateRunnable);
    }

    private void onFocusFromLateralStackNavigation() {
        // If our collection was updated in the background, update it before the user sees it.
        swapCollectionIfReferenceIsOutdated();

        onFocus();
        // Validate the collection for updates.
        _executor.execute(_checkForCollectionUpdateRunnable);
    }

    private void onFocus() {
        _browseView.setIsOnFocus(true);
        ((BrowseViewLayoutManager) _browseView.getLayoutManager()).onFocus();

        _executor.execute(_trackAnalyticsRunnable);
    }

    private void onUnfocus() {
        _browseView.setIsOnFocus(false);
        ((BrowseViewLayoutManager) _browseView.getLayoutManager()).onUnfocus();
    }

    /**
     * Switches out this controller's collection for the most recent version of the
     * collection element contained.
     */
    private void swapCollectionIfReferenceIsOutdated() {
        // Reads the reference's current version, which may be newer than the collection displayed
        // if it changed while this view was in the background.
        FilteredCollection currentCollection = (FilteredCollection)
                _collectionElement.getUnversionedReference().getCurrent();

        if (currentCollection != _collection) {
            boolean collectionUpdated = swapCollection(currentCollection, false);
            if (collectionUpdated) {
                // Swapping with triggerUpdate false queues no update, so the card matrix setup is
                // posted directly.
                _threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
            }
        }
    }

    /**
     * Called by the {@link BrowseViewLayoutManager} when laying out its children has finished.
     * <p>
     * The first time this is called, the CardViews that have been laid out are collected so that
     * the end of their initial downloads can be detected.
     * </p>
     */
    public void onLayoutManagerLayoutChildrenFinished() {
        // Mutates the pending download list and sets CardView listeners, so it is restricted to
        // the main thread.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("This method is not thread safe. Call " +
                    "from main thread.");
        }

        // Only the first finished layout collects cards; later layouts skip to notifying
        // listeners.
        if (_pendingCardViewDownloads == null) {
            final int childCount = _layoutManager.getChildCount();
            _pendingCardViewDownloads = new ArrayList<>();
            for (int i = 0; i < childCount; i++) {
                View child = _layoutManager.getChildAt(i);
                if (child instanceof CardView) {
                    final CardView cardView = (CardView) child;
                    _pendingCardViewDownloads.add(cardView);

                    // The listener locks the controller, which is the same lock
                    // checkIfDoneDownloadingInitialCardViews holds as a synchronized method.
                    cardView.setCardViewListener(new CardView.CardViewListener() {
                        @Override
                        public void onDownloadDone() {
                            synchronized (BrowseViewController.this) {
                                _pendingCardViewDownloads.remove(cardView);
                                checkIfDoneDownloadingInitialCardViews();
                            }
                        }
                    });

                    /*
                     * Catch the case in which the CardView download completed prior to receiving
                     * the onDownloadDone listener
                     */
                    if (cardView.isDownloadDone()) {
                        // Cards whose download already finished before the listener was set are
                        // removed at once, since their callback will not arrive.
                        synchronized (this) {
                            _pendingCardViewDownloads.remove(cardView);
                        }
                    }
                }
            }
            // One check after the loop covers the cases where every card was already done or no
            // CardViews were laid out at all.
            checkIfDoneDownloadingInitialCardViews();
        }

        // Layout has finished. Notify listeners.
        _finishedLayoutSignal.dispatch(this);
    }

    /** Checks to see if we should mark that the initial downloading of CardViews is done. */
    private synchronized void checkIfDoneDownloadingInitialCardViews() {
        // Reports completion when the pending list exists and is empty, whether it got there by
        // removals or was created empty.
        if (_pendingCardViewDownloads != null && _pendingCardViewDownloads.isEmpty()) {
            onFinishedDownloading();
        }
    }

    /**
     * Saves state information so that this controller may be recreated. In addition to the
     * state saved by the superclass, the state of {@link #_layoutManager} is saved.
     *
     * @return A bundle containing state information that will allow this controller to be
     * recreated.
     */
    @Override
    public Bundle onSaveInstanceState() {
        // The base class may return null, so a bundle is created when there is layout state to
        // store.
        Bundle state = super.onSaveInstanceState();
        if (_layoutManager != null) {
            if (state == null) {
                state = new Bundle();
            }
            // The same key is read back in onRestoreInstanceState.
            state.putParcelable("browse_view_layout_state", _layoutManager.saveInstanceState());
        }
        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseViewController(%x).onSaveInstanceState(%x)",
                hashCode(),  state.hashCode());
        return state;
    }

    /**
     * Restores the state saved by {@link #onSaveInstanceState()}, including the state of
     * {@link #_layoutManager}.
     *
     * @param savedInstanceState A bundle containing state information that
     *                           will allow this controller to be recreated.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseViewController(%x).onRestoreInstanceState(%x)",
                hashCode(),  savedInstanceState != null ? savedInstanceState.hashCode() : 0);

        // A null bundle, as on a first start, leaves the layout manager's state as is.
        if (_layoutManager != null && savedInstanceState != null) {
            _layoutManager.restoreInstanceState(savedInstanceState.getParcelable
                    ("browse_view_layout_state"));
        }
    }
}
