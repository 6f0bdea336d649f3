/*
 * Shows an article made of fixed-size tiles inside a two-dimensional scroll view, creating each
 * tile's asset view and overlays on demand and driving their lifecycle (in view, near, far, exit
 * far) as window locations are assigned by the window and memory machinery. The constructor
 * injects dependencies, builds one helper per tile, creates the scroll view and subscribes to the
 * collection element's change signal and the fragment's started signal. User scrolling writes a
 * new ArticleScrollPosition into the collection element; its change signal comes back into
 * _positionChangedHandler, which fires immediate-screen enter and exit calls and invalidates
 * memory windows. Overlays shared by several tiles are reference-counted, and tile content stays
 * hidden behind visibility blockers until a ContentReadyHandler reports it fully ready.
 * unloadController removes the subscriptions, unfocuses and unloads every tile.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.analytics.ArticleEvents;
import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.LayoutType;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.content.ContentFactory;
import com.bosch.kitchenexperience.droid.content.ContentReadyHandler;
import com.bosch.kitchenexperience.droid.content.CrossfadeView;
import com.bosch.kitchenexperience.droid.content.IContent;
import com.bosch.kitchenexperience.droid.content.MemoryManager;
import com.bosch.kitchenexperience.droid.content.OnImmediateScreenChangeListener;
import com.bosch.kitchenexperience.droid.content.ScrollView2D;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.content.overlays.IOverlayDataStore;
import com.bosch.kitchenexperience.droid.content.overlays.IOverlayView;
import com.bosch.kitchenexperience.droid.content.overlays.OverlayFactory;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.ArticleScrollPosition;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.Tile;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Acts as its own IOverlayDataStore: it is passed to the overlay factory so overlays can keep data
 * keyed by Overlay, and that data is dropped whenever the article loses focus.
 */
public class FixedLayoutArticleContentViewController extends AbstractArticleContentViewController implements ScrollView2D.ScrollListener, IOverlayDataStore {

    /**
     * Created in initContentViews during construction; every tile asset and overlay view is added
     * to it as a child, and getView hands it to the caller.
     */
    private ScrollView2D _scrollView = null;

    @Inject
    ViewFactory _viewFactory;

    @Inject
    ContentFactory _contentFactory;

    @Inject
    OverlayFactory _overlayFactory;

    @Inject
    MemoryManager _memoryManager;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    ArticleViewUtils _articleViewUtils;

    @Inject
    ChromeCustomization _chromeCustomization;

    private final DynamicContentContext _contentContext;

    /**
     * Maps a tile to its asset view. A tile can be present with a null value when the content
     * factory returned null; containsKey, not the value, is what marks a tile asset as loaded in
     * createAndPlaceTileAsset and setTileExitFar.
     */
    private final Map<Tile, CrossfadeView> _assetViews = new HashMap<Tile, CrossfadeView>();
    /**
     * The same Overlay object can belong to several tiles, so each entry carries a reference count
     * of the loaded tiles that use it and the view is created once.
     */
    private final Map<Overlay, OverlayContentRef> _overlayViews = new HashMap<Overlay, OverlayContentRef>();

    /**
     * At most one ready handler per tile, created by registerReadyListeners and disabled and
     * removed by unregisterReadyListeners.
     */
    private final Map<Tile, ContentReadyHandler> _contentReadyHandlers = new HashMap<Tile, ContentReadyHandler>();
    /**
     * Tiles whose ready handler has reported show; it makes showContent and hideContent act only
     * on an actual change.
     */
    private final Set<Tile> _visibleTiles = new HashSet<Tile>();

    /**
     * Zero means this article has focus; Integer.MAX_VALUE is the starting value and the value
     * used on unload, meaning as far from focus as possible.
     */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private WindowSize _windowSize = null;
    /**
     * Inclusive first and last tile index this article claimed in the last updateWindowSize call;
     * both stay -1 until then.
     */
    private final int[] _windowTileRange = { -1, -1 };

    private final Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();

    private final Article _article;

    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;

    /**
     * Indexed by Tile.index, so the constructor expects tile indexes to run from 0 to the tile
     * count minus one without gaps or repeats.
     */
    private final FixedLayoutTileHelper[] _tileStatus;

    /**
     * Tile indexes reported as on screen by the previous handleImmediateVisibilityChange; it is
     * compared with the new range to find the tiles that left.
     */
    private final HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();

    private boolean _articleIsSmoothscrolling;
    private boolean _articleIsHorizontal;

    private final boolean _fillScreen;

    /**
     * Compared in setMaxDimensions so that scale and scroll layout are recomputed only when the
     * available size changes.
     */
    private Dimension _maxDimension = Dimension.NULL;

    /**
     * Factor from article pixel space to screen space, given to the content and overlay factories;
     * views created before the first setMaxDimensions use 1.
     */
    private float _anchorScale = 1f;

    /**
     * List of overlays that as been instantiated and their content started by this controller already.
     * Reset on onLifecycleUpdateStarting().
     */
    private final Set<Overlay> _previouslyLoadedOverlays;

    /**
     * List of overlays that as been estimated for memory for this controller already.
     * Reset on onLifecycleUpdateStarting().
     */
    private final Set<Overlay> _previouslyEstimatedOverlays;

    /**
     * Listens for scrollPosition changes on this article's collection element, whether they come
     * from this controller's own scrolling or from other navigation.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> data) {
            for (PropertyChange<CollectionElement> change : data) {
                if ("scrollPosition".equals(change.getPropertyName())) {

                    ArticleScrollPosition oldValue = (ArticleScrollPosition) change.getOldValue();
                    ArticleScrollPosition newValue = (ArticleScrollPosition) change.getNewValue();

                    // A missing position on either side is treated as BEGINNING so the comparisons
                    // below never meet null.
                    if (newValue == null) {
                        newValue = ArticleScrollPosition.BEGINNING;
                    }
                    if (oldValue == null) {
                        oldValue = ArticleScrollPosition.BEGINNING;
                    }

                    if (newValue.getOptions() != null) {
                        DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "Scroll position changed. %s on %s", newValue.getOptions(), _article.getName());
                    }

                    // The origin is expected to be a ScrollDescriptor. Changes from anyone else
                    // stop the running fling and jump the view to the new position; changes this
                    // controller made in onScrollChanged skip this so the view is not moved back
                    // under the user's finger.
                    NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor) change.getOrigin();
                    if (desc.caller != FixedLayoutArticleContentViewController.this) {
                        _scrollView.finishAnimation();
                        scrollToCurrentPosition();
                    }

                    // For a forced recalculation the zoom is reset and the position is read again
                    // from the collection element, so the interval checks below use the value now
                    // stored there.
                    if (newValue.getOptions() == ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET) {
                        setContentScaleToDefault();
                        // remap the new scroll position into this articles coords
                        newValue = getScrollPosition();
                    }

                    // Smooth-scrolling articles react when the visible index window differs;
                    // paginated ones only when the focus index moves, for example from focus 2 to
                    // focus 3, while a pixel-only move inside page 2 is ignored.
                    final boolean smoothScrollIntervalChange = _articleIsSmoothscrolling && !oldValue.equalsIntervalIndexWindow(newValue);
                    final boolean paginatedIntervalChange = !_articleIsSmoothscrolling && oldValue.getFocusIndex() != newValue.getFocusIndex();
                    if (smoothScrollIntervalChange || paginatedIntervalChange) {
                        handleImmediateVisibilityChange(oldValue, newValue);

                        // Called only after the immediate-screen enter and exit calls for the new
                        // position have been sent.
                        _memoryManager.onLifecycleWindowsInvalidated();
                    }
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentStartedHandler;

    /**
     * Counts the loaded tiles currently using one overlay view: it starts at 1 for the tile that
     * created it, createAndPlaceOverlay adds one per further tile, and removeAndUnloadOverlay
     * removes the view once the count drops below 1.
     */
    private static final class OverlayContentRef {
        public int refCount = 1;
        public final IOverlayView content;

        OverlayContentRef(IOverlayView c) {
            this.content = c;
        }
    }

    public FixedLayoutArticleContentViewController(CollectionContext collectionContext, DynamicContentContext contentContext, int distanceFromFocusArticle, boolean visibleToUser,
            SignalFactory signalFactory, CollectionEvents collectionEvents, ArticleEvents articleEvents) {
        super(collectionContext, signalFactory);

        // The check runs after super has already received collectionContext, so a null there may
        // fail inside the superclass first.
        if (collectionContext == null || contentContext == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        MainApplication.getApplication().getApplicationGraph().inject(this);

        this._contentContext = contentContext;
        this._article = (Article) contentContext.getDynamicContent();
        this._collectionEvents = collectionEvents;
        this._articleEvents = articleEvents;

        // A tile whose index is at or beyond the tile count throws here, and a repeated index
        // leaves another slot null.
        this._tileStatus = new FixedLayoutTileHelper[_article.getTiles().size()];
        for (Tile t : _article.getTiles()) {
            this._tileStatus[t.index] = new FixedLayoutTileHelper(t);
        }

        this._articleIsSmoothscrolling = _article.isSmoothscrolling();
        this._articleIsHorizontal = _article.getLayoutPolicy() == LayoutType.HORIZONTAL;

        this._distanceFromFocusArticle = distanceFromFocusArticle;
        this._visibleToUser = visibleToUser;

        // When set, setMaxDimensions scales the article to the screen width only and
        // setScrollDimensionsAndScrollBehavior turns snapping off.
        _fillScreen = _preferencesService.getBoolean("EnableArticleFillScreen", false);

        this._previouslyLoadedOverlays = new HashSet<Overlay>();
        this._previouslyEstimatedOverlays = new HashSet<Overlay>();

        initContentViews();

        // Subscribed after initContentViews because the handler uses _scrollView.
        _contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);

        // Each time the fragment starts, the open and view analytics are sent again if this
        // article still has focus.
        _fragmentStartedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                // when fragment started, check if article is in focus and dispatch onFocus if needed.
                if (_distanceFromFocusArticle == 0) {
                    onFocus();
                }
            }
        };
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);

        // if distanceFromFocusArticle == 0 this controller will be focused, so dispatch onFocus here.
        if (_distanceFromFocusArticle == 0) {
            // At this point onFocus only sends analytics; no tile views exist yet, so there is
            // nothing else to focus.
            onFocus();
        }
    }

    private void initContentViews() {
        _scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
        _scrollView.addScrollListener(this);

        // One customization flag for raster articles turns on both pinch zoom and double-tap zoom.
        final boolean enablePinchZoom = _chromeCustomization.shouldEnablePinchZoom(ChromeCustomization.PinchZoomArticleType.RASTER);
        _scrollView.setScalingEnabled(enablePinchZoom);
        _scrollView.setDoubletapEnabled(enablePinchZoom);

        Collection col = _contentContext.getCollectionElement().getCollection();
        // With no collection, the scroll view keeps its own default for horizontal navigation.
        if (col != null) {
            _scrollView.setHorizontalNavigationEnabled(col.isHorizontalNavigationEnabled());
        }
    }

    /**
     * Never returns null: a missing stored position becomes BEGINNING, so callers can read indexes
     * directly.
     */
    private ArticleScrollPosition getScrollPosition() {
        ArticleScrollPosition scrollPosition = (ArticleScrollPosition) _contentContext.getCollectionElement().getScrollPosition();
        if (scrollPosition == null) {
            scrollPosition = ArticleScrollPosition.BEGINNING;
        }
        return scrollPosition;
    }

    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);

        // Example: a 1080x1920 screen and a 768x1024 article give widthScale 1.40625 and
        // heightScale 1.875, so both fit and fill use 1.40625; a 1920x1080 screen gives 2.5 and
        // about 1.055, so fit uses 1.055 while fill uses 2.5 and the page scrolls vertically.
        if (maxDimensions != null && (_maxDimension == null || !_maxDimension.equals(maxDimensions))) {
            
            _maxDimension = maxDimensions;
            
            Dimension articleDimensions = _article.getDimensions();

            if (_fillScreen) {
                _anchorScale = _maxDimension.width / (float) articleDimensions.width;
            } else {
                // scale to fit both horizontally and vertically
                float widthScale = _maxDimension.width / (float) articleDimensions.width;
                float heightScale = _maxDimension.height / (float) articleDimensions.height;
                _anchorScale = Math.min(widthScale, heightScale);
            }

            // The new scale sizes the scroll content first, then the view jumps to the stored
            // position and focus and visibility are pushed again with forceUpdate, so tiles on
            // screen receive immediate-enter again.
            setScrollDimensionsAndScrollBehavior(_anchorScale);

            this.scrollToCurrentPosition();
            this.setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser, true);
        }
    }

    @Override
    public void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
        setDistanceFromFocusArticle(distanceFromFocusArticle, visibleToUser, false);
    }

    /**
     * Leaving distance 0 or becoming invisible unfocuses; reaching distance 0 or becoming visible
     * focuses. Both can fire in one call, for example distance 0 and hidden going to distance 1
     * and visible runs onUnfocus and then onFocus. A forced call with nothing changed fires
     * neither and only re-runs setImmediateVisibility.
     */
    private void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser, boolean forceUpdate) {
        if (distanceFromFocusArticle != this._distanceFromFocusArticle || this._visibleToUser != visibleToUser || forceUpdate) {
            if (this._distanceFromFocusArticle == 0 && distanceFromFocusArticle != 0 || this._visibleToUser && !visibleToUser) {
                onUnfocus();
            }
            if (this._distanceFromFocusArticle != distanceFromFocusArticle && distanceFromFocusArticle == 0 || !this._visibleToUser && visibleToUser) {
                // Besides the analytics in onFocus, every asset and overlay view that already
                // exists gets onFocus; views created later receive it when they are placed.
                onFocus();

                for (FixedLayoutTileHelper status : _tileStatus) {
                    final IContent content = _assetViews.get(status.tile);
                    if (content != null) {
                        content.getLifecycleDelegate().onFocus();
                    }
                    for (Overlay ref : status.tile.overlays) {
                        final OverlayContentRef overlayViewRef = _overlayViews.get(ref);
                        if (overlayViewRef != null && overlayViewRef.content != null) {
                            overlayViewRef.content.getLifecycleDelegate().onFocus();
                        }
                    }
                }
            }
            // Stored only after both checks, since they compare against the old distance.
            this._distanceFromFocusArticle = distanceFromFocusArticle;
        }
        // Propagate InView state to immediate
        setImmediateVisibility(visibleToUser, forceUpdate);
    }

    @Override
    public void setFragmentAdded(boolean added) {
        // Unfocuses only when the fragment goes from added to removed while this article has focus
        // and is visible.
        if (_isFragmentAdded != added && !added && _distanceFromFocusArticle == 0 && _visibleToUser) {
            // unfocus when fragment removed if the controller was focused when removed.
            onUnfocus();
        }
        super.setFragmentAdded(added);
    }

    /**
     * Sends events related to the article getting focus
     */
    private void onFocus() {
        // Without a parent collection element only the article view event is sent.
        CollectionElement parentCE = _collectionContext.getCollectionElement();
        if (parentCE != null) {
            _collectionEvents.trackOpen(parentCE, _collectionContext);
        }
        _articleEvents.trackView(_contentContext.getCollectionElement());
    }

    /**
     * Sends events specific to any element that should be triggered by the current asset losing focus
     */
    private void onUnfocus() {
        // Mirrors the focus loop in setDistanceFromFocusArticle, then drops all overlay data and
        // persists the scroll position in the background.
        for (FixedLayoutTileHelper status : _tileStatus) {
            final IContent content = _assetViews.get(status.tile);
            if (content != null) {
                content.getLifecycleDelegate().onUnfocus();
            }
            for (Overlay ref : status.tile.overlays) {
                final OverlayContentRef overlayViewRef = _overlayViews.get(ref);
                if (overlayViewRef != null && overlayViewRef.content != null) {
                    overlayViewRef.content.getLifecycleDelegate().onUnfocus();
                }
            }
        }

        _overlayDataStore.clear();

        // opportunity to persist scroll position if needed here.
        _contentContext.getCollectionElement().backgroundPersist();
    }

    @Override
    public void onLifecycleUpdateStarting() {
        // Cleared at the start of each lifecycle pass so the setTile calls send at most one state
        // change to a shared overlay per pass, and addMemoryEstimate counts each overlay once per
        // pass.
        _previouslyLoadedOverlays.clear();
        _previouslyEstimatedOverlays.clear();
    }

    @Override
    public void updateWindowSize(WindowSize windowSize) {

        // Claims a slice of the window around the focus tile along the article's axis, bounded by
        // the first and last tile, and receives the claimed index range in _windowTileRange.
        int centerTile = getScrollPosition().getFocusIndex();

        int firstBoundIndex = 0;
        int lastBoundIndex = _tileStatus.length - 1;
        if (_articleIsHorizontal) {
            windowSize.unconsumeAroundHorizontalSlice(_windowTileRange, centerTile, firstBoundIndex, lastBoundIndex);
        } else {
            windowSize.unconsumeAroundVerticalSlice(_windowTileRange, centerTile, firstBoundIndex, lastBoundIndex);
        }

        this._windowSize = windowSize;

        // Only fully loaded tiles are checked; with a claimed range of 2 to 4, a loaded tile 6 is
        // unloaded here.
        for (FixedLayoutTileHelper status : _tileStatus) {
            switch (status.getLoadState()) {
            case TILE_ASSETS_AND_OVERLAYS:
                if (status.tile.index < _windowTileRange[0] || status.tile.index > _windowTileRange[1]) {
                    setTileExitFar(status);
                }
                break;
            }
        }
    }

    @Override
    public boolean addMemoryEstimate(WindowLocation windowLocation) {
        // An index outside the article counts as success because there is nothing to estimate;
        // views are created before the estimate and stay created even when it fails.
        final int tileIndex = getTileIndex(windowLocation);
        if (tileIndex < 0 || tileIndex >= _tileStatus.length) {
            return true;
        }

        final Tile tile = _tileStatus[tileIndex].tile;
        final IContentLifecycle.LifecycleState newState = windowLocation.getLifecycleState();

        createAndPlaceTile(_tileStatus[tileIndex]);

        IContent content = _assetViews.get(tile);
        if (content != null) {
            // A rejected asset has its estimate taken back and the overlays are not tried.
            if (!_memoryManager.addContent(content, windowLocation, newState)) {
                _memoryManager.removeContent(content, windowLocation, newState);
                return false;
            }
        }

        boolean passedPriorityCheck = true;
        List<Overlay> estimatedOverlays = new ArrayList<Overlay>();
        for (Overlay overlay : tile.overlays) {
            // Overlays already counted earlier in this pass are skipped. Each new one is recorded
            // before it is tried, so the rollback also takes back the one that failed along with
            // those before it.
            if (_previouslyEstimatedOverlays.contains(overlay)) {
                continue;
            } else {
                estimatedOverlays.add(overlay);
            }
            OverlayContentRef overlayRef = _overlayViews.get(overlay);
            if (overlayRef != null && overlayRef.content != null) {
                if (_memoryManager.addContent(overlayRef.content, windowLocation, newState) == false) {
                    passedPriorityCheck = false;
                    break;
                }
            }
        }

        //if we didn't pass the priority check.
        if (passedPriorityCheck == false) {
            //Remove all overlays that have been estimated.
            for (Overlay overlay : estimatedOverlays) {
                OverlayContentRef overlayRef = _overlayViews.get(overlay);
                if (overlayRef != null && overlayRef.content != null) {
                    _memoryManager.removeContent(overlayRef.content, windowLocation, newState);
                }
            }

            return false;
        }

        //Otherwise, keep these estimates
        for (Overlay e : estimatedOverlays) {
            _previouslyEstimatedOverlays.add(e);
        }

        return true;
    }

    @Override
    public void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState newState) {
        // Needs _windowSize from a prior updateWindowSize call. An index of -1, meaning no tile
        // matches the location, is only logged.
        int centerTile = getScrollPosition().getFocusIndex();
        int tileIndex = getTileIndex(windowLocation);
        WindowLocation centerWindowLocation = _windowSize.getCenterLocation();
        if (tileIndex == -1) {
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Failed to get tile, focusIndex=%d, location=%s, state=%s, centerLocation=%s", centerTile, windowLocation, newState,
                    centerWindowLocation);
        } else if (tileIndex >= 0 && tileIndex < _tileStatus.length) {
            // While a smooth-scrolling article has focus, every tile inside the current first to
            // last range is treated as in view whatever state was asked for; otherwise only the
            // IN_VIEW location forces the IN_VIEW state.
            if (_articleIsSmoothscrolling && _distanceFromFocusArticle == 0 && tileIndex >= getScrollPosition().getFirstIndex()
                    && tileIndex <= getScrollPosition().getLastIndex()) {
                DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE,
                        "Tile index %d is being set to IN_VIEW instead of NEAR because article is smooth scrolling", tileIndex);
                newState = IContentLifecycle.LifecycleState.IN_VIEW;
            } else if (windowLocation == WindowLocation.IN_VIEW) {
                newState = IContentLifecycle.LifecycleState.IN_VIEW;
            }
            setTileLifecycleState(_tileStatus[tileIndex], newState, windowLocation);
        } else {
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Tile index %d out of range, focusIndex=%d, location=%s, state=%s, centerLocation=%s", tileIndex, centerTile, windowLocation, newState,
                    centerWindowLocation);
        }
    }

    /**
     * Maps a window location to a tile index relative to the focus tile: on the article's axis the
     * index is the focus plus the location's distance minus the center location's distance, so
     * focus 5 with distances 2 and 1 gives tile 6. A vertical article maps a horizontal location
     * only when it equals the center location, giving the focus tile; a horizontal article maps no
     * vertical location. Unmapped cases return -1.
     */
    private int getTileIndex(WindowLocation location) {
        ArticleScrollPosition scrollPosition = getScrollPosition();
        int centerTile = scrollPosition.getFocusIndex();
        int tileIndex = -1;
        WindowLocation centerWindowLocation = _windowSize.getCenterLocation();

        switch (location) {
        case IN_VIEW:
            tileIndex = centerTile;
            break;
        case NEAR_RIGHT:
        case NEAR_LEFT:
        case FAR_RIGHT:
        case FAR_LEFT:
            if (_articleIsHorizontal) {
                int deltaTiles = location.getDistanceFromInView() - centerWindowLocation.getDistanceFromInView();
                tileIndex = centerTile + deltaTiles;
            } else {
                if (_windowSize.getCenterLocation() == location) {
                    tileIndex = centerTile;
                }
            }
            break;
        case NEAR_DOWN:
        case NEAR_UP:
        case FAR_DOWN:
        case FAR_UP:
            if (!_articleIsHorizontal) {
                int deltaTiles = location.getDistanceFromInView() - centerWindowLocation.getDistanceFromInView();
                tileIndex = centerTile + deltaTiles;
            }
            break;

        default:
            throw new IllegalArgumentException("Unhandled window location " + location);
        }
        return tileIndex;
    }

    private void setTileLifecycleState(FixedLayoutTileHelper status, IContentLifecycle.LifecycleState newState, WindowLocation windowLocation) {
        // IN_VIEW, NEAR and FAR create the tile if needed before dispatching; OUTSIDE and EXIT_FAR
        // unload it; any other state is ignored.
        switch (newState) {
        case IN_VIEW:
            createAndPlaceTile(status);
            setTileInView(status);
            break;
        case NEAR:
            createAndPlaceTile(status);
            setTileNear(status, windowLocation);
            break;
        case FAR:
            createAndPlaceTile(status);
            setTileFar(status, windowLocation);
            break;
        case OUTSIDE:
        case EXIT_FAR:
            setTileExitFar(status);
            break;
        }
    }

    @Override
    public void setImmediateVisibility(boolean visibleToUser) {
        setImmediateVisibility(visibleToUser, false);
    }

    /**
     * Does nothing unless visibility changes or forceUpdate is set. Becoming visible creates any
     * unloaded tile in the first to last range and sends enter; becoming hidden sends exit only to
     * tiles that are loaded. Both loops stop at the last tile of the article.
     */
    private void setImmediateVisibility(boolean visibleToUser, boolean forceUpdate) {
        if (this._visibleToUser == visibleToUser && !forceUpdate) {
            return;
        }
        this._visibleToUser = visibleToUser;

        // Retrieve the current visible tile indexes
        ArticleScrollPosition pos = getScrollPosition();

        // Delegate ImmediateScreen
        int firstIndex = pos.getFirstIndex();
        int lastIndex = pos.getLastIndex();

        if (_visibleToUser) {
            // Enter InView
            for (int tileIndex = firstIndex; tileIndex <= lastIndex && tileIndex < _tileStatus.length; ++tileIndex) {
                Tile tile = _tileStatus[tileIndex].tile;
                if (_tileStatus[tileIndex].getLoadState() != FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS) {
                    createAndPlaceTile(_tileStatus[tileIndex]);
                }
                tileImmediateScreenEnter(tile);
            }
        } else {
            // Exit InView
            for (int tileIndex = firstIndex; tileIndex <= lastIndex && tileIndex < _tileStatus.length; ++tileIndex) {
                Tile tile = _tileStatus[tileIndex].tile;
                if (_tileStatus[tileIndex].getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE) {
                    tileImmediateScreenExit(tile);
                }
            }
        }
    }

    @Override
    public void unloadController() {
        // opportunity to persist scroll position if needed here.
        _contentContext.getCollectionElement().backgroundPersist();

        // Removing both handlers stops any later position change or fragment start from reaching
        // this controller.
        _contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);

        if (_windowSize != null) {
            // Window locations are disabled before unfocusing and unloading.
            _windowSize.setLocationsToDisabled();
        }
        // Distance MAX_VALUE and hidden runs onUnfocus if the article had focus or was visible,
        // and sends immediate-exit to the visible tiles before they are unloaded.
        setDistanceFromFocusArticle(Integer.MAX_VALUE, false);

        unloadAndRemoveAllTiles();

        setContentScaleToDefault();
    }

    @Override
    public void setContentScaleToDefault() {
        if (_scrollView != null) {
            DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "setContentScaleToDefault on %s", _article.getName());
            _scrollView.setScaleToDefault();
        }
    }

    /**
     * Sizes the scrollable content in whole tiles. A horizontal article with 5 tiles of 768x1024
     * is 3840 by 1024, giving 5 by 1 chunks; a vertical smooth-scrolling one ends at the last
     * tile's bottom, so 2600 gives about 2.54 vertical chunks, capped at the tile count; a
     * paginated vertical one with 3 tiles gives 3 chunks.
     */
    private void setScrollDimensionsAndScrollBehavior(float scaleFactor) {
        Dimension tileDims = _article.getDimensions();
        List<Tile> tiles = _article.getTiles();

        int escapeHatchWidth;
        int escapeHatchHeight;
        float maxHorizontalChunks;
        float maxVerticalChunks;
        if (_articleIsHorizontal) {
            escapeHatchWidth = tiles.size() * tileDims.width;
            escapeHatchHeight = tileDims.height;
            maxHorizontalChunks = _tileStatus.length;
            maxVerticalChunks = 1;
        } else {
            escapeHatchWidth = tileDims.width;
            if (_articleIsSmoothscrolling) {
                if (tiles.isEmpty()) {
                    escapeHatchHeight = 0;
                } else {
                    escapeHatchHeight = tiles.get(tiles.size() - 1).bounds.bottom;
                }
            } else {
                escapeHatchHeight = tiles.size() * tileDims.height;
            }
            maxHorizontalChunks = 1;
            maxVerticalChunks = _tileStatus.length;

            _scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);
        }

        float horizontalChunkCount = Math.min(escapeHatchWidth / (float) tileDims.width, maxHorizontalChunks);
        float verticalChunkCount = Math.min(escapeHatchHeight / (float) tileDims.height, maxVerticalChunks);

        ScrollView2D.SnappingType snapping = ScrollView2D.SnappingType.NONE;
        // Snapping to one tile per page applies only to paginated articles that are not in
        // fill-screen mode.
        if (!_articleIsSmoothscrolling && !_fillScreen) {
            if (_articleIsHorizontal) {
                snapping = ScrollView2D.SnappingType.HORIZONTAL_ONLY;
            } else {
                snapping = ScrollView2D.SnappingType.VERTICAL_ONLY;
            }
        }

        _scrollView.setDimensionsOfScrollableContent(snapping, tileDims.width, horizontalChunkCount, tileDims.height, verticalChunkCount, true);

        _scrollView.setVerticalScrollBarEnabled(true);
        _scrollView.setHorizontalScrollBarEnabled(false);

        // The view is sized to one scaled tile and centered: 768x1024 at 1.40625 gives 1080x1440.
        final int scaledWidth = Math.round(tileDims.width * scaleFactor);
        final int scaledHeight = Math.round(tileDims.height * scaleFactor);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(scaledWidth, scaledHeight, Gravity.CENTER);
        _scrollView.setLayoutParams(lp);

        // The scale is applied with the available area as the bounding rectangle.
        _scrollView.setScalingFactor(scaleFactor, scaleFactor, new Rect(0, 0, _maxDimension.width, _maxDimension.height), true);
    }

    /**
     * Jumps without animation to the article offset along the article's axis; the cross axis is
     * always 0.
     */
    private void scrollToCurrentPosition() {
        // Retrieve the correct offset.
        final int calcArticleOffset = _articleViewUtils.calculateArticleOffset(_contentContext.getCollectionElement(), _article, 0);

        int xDrawArea = _articleIsHorizontal ? calcArticleOffset : 0;
        int yDrawArea = _articleIsHorizontal ? 0 : calcArticleOffset;
        _scrollView.scrollToScaledPosition(xDrawArea, yDrawArea, false /* animated */, true /* force */);
    }

    /**
     * Takes the scroll offset along the article's axis and the first and last chunk indexes at the
     * viewport edges. The focus moves only when the viewport no longer straddles it: with old
     * focus 2, a viewport over chunks 3 to 3 gives focus 3, chunks 2 to 3 keeps 2, 1 to 2 keeps 2
     * and 1 to 1 gives 1.
     */
    @Override
    public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt) {

        final int windowPosition;
        int firstTileIndex;
        int lastTileIndex;

        if (_articleIsHorizontal) {
            windowPosition = l;
            firstTileIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
            lastTileIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        } else {
            windowPosition = t;
            firstTileIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.TOP);
            lastTileIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
        }

        int oldFocusIndex = getScrollPosition().getFocusIndex();
        int newFocusIndex = oldFocusIndex;

        if (firstTileIndex >= oldFocusIndex && lastTileIndex > oldFocusIndex) {
            newFocusIndex = firstTileIndex;
        } else if (firstTileIndex < oldFocusIndex && lastTileIndex <= oldFocusIndex) {
            newFocusIndex = lastTileIndex;
        }

        // set the input by the user into the store, but don't persist it.
        _contentContext.getCollectionElement().setScrollPosition(
                new ArticleScrollPosition(windowPosition, firstTileIndex, lastTileIndex, newFocusIndex), new NavigationController.ScrollDescriptor(this, false), false);
    }

    @Override
    public void onScrollEnd(ScrollView2D.Direction x, ScrollView2D.Direction y) {
        // Only vertical scroll ends are reported to analytics.
        if (y == ScrollView2D.Direction.UP || y == ScrollView2D.Direction.DOWN) {
            _articleEvents.trackScroll(_contentContext.getCollectionElement());
        }
    }

    /**
     * Any negative index on either position stops the method without changes. Tiles in the new
     * range but outside the old range get enter; tiles recorded last time but outside the new
     * range get exit. Example: recorded set 2 and 3, old range 2 to 3, new range 3 to 4 sends
     * enter to 4 and exit to 2, and the recorded set becomes 3 and 4.
     */
    private void handleImmediateVisibilityChange(ArticleScrollPosition oldPos, ArticleScrollPosition newPos) {
        DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "handleImmediateVisibilityChange on %s", _article.getName());

        if (oldPos.getFirstIndex() < 0 || oldPos.getLastIndex() < 0 || newPos.getFirstIndex() < 0 || newPos.getLastIndex() < 0) {
            // Invalid positions
            return;
        }

        @SuppressWarnings("unchecked")
        Set<Integer> fadingOutWindowSet = (Set<Integer>) _lastVisibleWindowSet.clone();

        Range<Integer> currentWindow = Range.closed(oldPos.getFirstIndex(), oldPos.getLastIndex());
        _lastVisibleWindowSet.clear();

        // Find tiles that transitioned into view.
        for (int i = newPos.getFirstIndex(); i <= newPos.getLastIndex(); i++) {
            fadingOutWindowSet.remove(i);
            _lastVisibleWindowSet.add(i);

            if (currentWindow.contains(i)) {
                // Do not announce InView for tiles already in view
                continue;
            }

            if (i < _tileStatus.length) {
                Tile t = _tileStatus[i].tile;
                if (_tileStatus[i].getLoadState() != FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS) {
                    createAndPlaceTile(_tileStatus[i]);
                }
                tileImmediateScreenEnter(t);
            }
        }

        // Find tiles that transitioned out of view
        for (Integer index : fadingOutWindowSet) {
            if (index < _tileStatus.length) {
                Tile t = _tileStatus[index].tile;
                if (_tileStatus[index].getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE) {
                    tileImmediateScreenExit(t);
                }
            }
        }

    }

    /**
     * For overlays A, B and C, C is appended at the end of the child list and B and then A are
     * inserted at C's index, so the final order from bottom to top is A, B, C. An overlay that
     * fails to load returns -1 and leaves the insertion index unchanged.
     */
    private void createAndPlaceTileOverlays(Tile tile) {
        int zIndex = -1;

        // Iterate backwards so each overlay is placed below the ones already added.
        for (int i = tile.overlays.size()-1; i >= 0; --i) {
            Overlay overlay = tile.overlays.get(i);
            int newZIndex = createAndPlaceOverlay(overlay, zIndex);
            if (newZIndex != -1) {
                zIndex = newZIndex;
            }
        }
    }

    /**
     * Acts only on a tile in state NONE, so repeated calls for a loaded tile change nothing.
     */
    private void createAndPlaceTile(FixedLayoutTileHelper status) {
        switch (status.getLoadState()) {
        case NONE:
            // The asset goes in at child index 0 so every tile asset lies beneath every overlay.
            createAndPlaceTileAsset(_article, status, true /* enable foreground view immediately */);
            createAndPlaceTileOverlays(status.tile);
            status.setLoadState(FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS);
            break;
        }
    }

    /**
     * An overlay is skipped only when it was already handled in this pass and is already in view,
     * so an overlay made near by a neighbouring tile earlier in the pass is still promoted to in
     * view.
     */
    private void setTileInView(FixedLayoutTileHelper status) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) InView: %s", _article.getId(), status.tile.index, status.tile.content.uri);
        final IContent content = _assetViews.get(status.tile);
        if (content != null) {
            content.getLifecycleDelegate().onInView();
        }

        for (Overlay ref : status.tile.overlays) {

            final OverlayContentRef overlayViewRef = _overlayViews.get(ref);
            if (_previouslyLoadedOverlays.contains(ref) && overlayViewRef != null
                    && overlayViewRef.content.getLifecycleDelegate().getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                // this overlay has already been set in view by this controller during this lifecycle update
                continue;
            }

            if (overlayViewRef != null && overlayViewRef.content != null) {
                overlayViewRef.content.getLifecycleDelegate().onInView();
            }

            _previouslyLoadedOverlays.add(ref);
        }

        registerReadyListeners(status.tile);

    }

    /**
     * Any overlay already handled in this pass is skipped, so an overlay shared with an in-view
     * tile is not lowered to near.
     */
    private void setTileNear(FixedLayoutTileHelper status, WindowLocation windowLocation) {
        int priority = windowLocation.getSubPriorityWithinWindow();
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) %s: %s (%d)", _article.getId(), status.tile.index, windowLocation,
                status.tile.content.uri, priority);
        final IContent content = _assetViews.get(status.tile);
        if (content != null) {
            content.getLifecycleDelegate().onNear(priority, windowLocation);
        }
        for (Overlay ref : status.tile.overlays) {

            if (_previouslyLoadedOverlays.contains(ref)) {
                continue;
            }

            final OverlayContentRef overlayViewRef = _overlayViews.get(ref);
            if (overlayViewRef != null) {
                overlayViewRef.content.getLifecycleDelegate().onNear(priority, windowLocation);
            }

            _previouslyLoadedOverlays.add(ref);
        }
        registerReadyListeners(status.tile);

    }

    /**
     * Same skip rule as setTileNear, so a shared overlay already set by another tile in this pass
     * keeps that state instead of being moved to far.
     */
    private void setTileFar(FixedLayoutTileHelper status, WindowLocation windowLocation) {
        int priority = windowLocation.getSubPriorityWithinWindow();
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) %s: %s (%d)", _article.getId(), status.tile.index, windowLocation,
                status.tile.content.uri, priority);
        final IContent content = _assetViews.get(status.tile);
        if (content != null) {
            content.getLifecycleDelegate().onFar(priority, windowLocation);
        }
        for (Overlay ref : status.tile.overlays) {

            if (_previouslyLoadedOverlays.contains(ref)) {
                continue;
            }

            final OverlayContentRef overlayViewRef = _overlayViews.get(ref);
            if (overlayViewRef != null) {
                overlayViewRef.content.getLifecycleDelegate().onFar(priority, windowLocation);
            }

            _previouslyLoadedOverlays.add(ref);
        }
        registerReadyListeners(status.tile);

    }

    /**
     * Applies only to tiles with an asset entry, including one whose value is null. Ready
     * listeners are removed first, the asset is removed and gets onExitFar, each overlay loses one
     * reference, and the state returns to NONE so the tile can be built again.
     */
    private void setTileExitFar(FixedLayoutTileHelper status) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ExitFar: %s", _article.getId(), status.tile.index, status.tile.content.uri);
        final boolean articleLoadedAndInView = _assetViews.containsKey(status.tile);
        if (articleLoadedAndInView) {
            unregisterReadyListeners(status.tile);

            // removes and calls onExitFar on article content
            removeAndUnloadTileAsset(status.tile);

            for (Overlay ref : status.tile.overlays) {
                removeAndUnloadOverlay(ref);
            }
            status.setLoadState(FixedLayoutTileHelper.TileLoadState.NONE);
        }
    }

    /**
     * Only views that implement OnImmediateScreenChangeListener are told; an overlay shared by two
     * entering tiles is told once per tile.
     */
    private void tileImmediateScreenEnter(Tile tile) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ImmediateEnter: %s", _article.getName(), tile.index, tile.content.uri);
        final IContent content = _assetViews.get(tile);
        if (content != null && content instanceof OnImmediateScreenChangeListener) {
            ((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
        }
        for (Overlay ref : tile.overlays) {
            final OverlayContentRef overlayViewRef = _overlayViews.get(ref);
            if (overlayViewRef != null && overlayViewRef.content instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener) overlayViewRef.content).onImmediateScreenEnter();
            }
        }
    }

    private void tileImmediateScreenExit(Tile tile) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ImmediateExit: %s", _article.getName(), tile.index, tile.content.uri);
        final IContent content = _assetViews.get(tile);
        if (content != null && content instanceof OnImmediateScreenChangeListener) {
            ((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
        }
        for (Overlay ref : tile.overlays) {
            final OverlayContentRef overlayViewRef = _overlayViews.get(ref);
            if (overlayViewRef != null && overlayViewRef.content instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener) overlayViewRef.content).onImmediateScreenExit();
            }
        }
    }

    /**
     * The keys are copied into an array first because setTileExitFar removes entries from
     * _assetViews while the loop runs, which would break iteration over the live key set.
     */
    void unloadAndRemoveAllTiles() {
        // Need to clear this so we can re-load all tiles again.
        _previouslyLoadedOverlays.clear();

        Tile[] tiles = new Tile[_assetViews.size()];
        _assetViews.keySet().toArray(tiles);
        for (Tile tile : tiles) {
            setTileExitFar(_tileStatus[tile.index]);
        }

        // the maps should be empty now. If not, some tile didn't get exitFar, so log and force the cleanup.
        if (!_assetViews.isEmpty() || !_overlayViews.isEmpty() || !_contentReadyHandlers.isEmpty() || !_visibleTiles.isEmpty()) {

            DpsLog.e(DpsLogCategory.ARTICLE_CONTROLLER, "Article controller failed to cleanup and remove all content. %s - %d/%d/%d/%d", _article.getId(), _assetViews.size(),
                    _overlayViews.size(), _contentReadyHandlers.size(), _visibleTiles.size());

            _assetViews.clear();
            _overlayViews.clear();
            for (ContentReadyHandler handler : _contentReadyHandlers.values()) {
                handler.setEnabled(false);
            }
            _contentReadyHandlers.clear();
            _visibleTiles.clear();
        }
    }

    /**
     * A null result from the factory is still stored, so the tile is not requested again until it
     * is unloaded. The view is positioned at the tile's bounds in article coordinates and
     * described for accessibility as the title, the page word and the page number, for example
     * index 2 gives page 3.
     */
    private void createAndPlaceTileAsset(Article article, FixedLayoutTileHelper status, boolean foregroundViewEnabled) {
        Tile tile = status.tile;

        if (!_assetViews.containsKey(tile)) {
            CrossfadeView tileResult = _contentFactory.contentForTile(_collectionContext, article, tile, _anchorScale);
            _assetViews.put(tile, tileResult);
            // tile assets start blocked from visibility until their content is ready.
            if (tileResult != null) {
                // The blocker keeps the asset hidden until showContent removes it once the tile's
                // content is fully ready.
                tileResult.getLifecycleDelegate().addVisibilityBlocker(this);
                tileResult.setForegroundEnabled(foregroundViewEnabled);
                DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "ARTICLE: %s LOADING TILE ASSET: %s", _article.getId(), tile.content.uri);

                View tileView = tileResult.getView();
                int pageNumber = tile.index + 1;
                String pageString = _collectionContext.getActivity().getString(R.string.accessibilityPage);
                String articleTitle = _article.getTitle();
                String contentDescription;
                if (articleTitle == null || articleTitle.isEmpty()) {
                    contentDescription = pageString + " " + pageNumber;
                } else {
                    contentDescription = articleTitle + ", " + pageString + " " + pageNumber;
                }
                tileView.setContentDescription(contentDescription);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(tile.bounds.width(), tile.bounds.height());
                lp.leftMargin = tile.bounds.left;
                lp.topMargin = tile.bounds.top;
                _scrollView.addView(tileView, 0, lp);

                // The focus loop in setDistanceFromFocusArticle only reaches views that already
                // existed, so a view created while the article has focus gets onFocus here.
                if (_distanceFromFocusArticle == 0 && !tileResult.getLifecycleDelegate().isFocused()) {
                    // if this asset should be in focus and it isn't currently, dispatch onFocus.
                    tileResult.getLifecycleDelegate().onFocus();
                }
            }
        }
    }

    /**
     * The view leaves the scroll view before onExitFar is sent, and the map entry goes even when
     * the stored value is null.
     */
    private void removeAndUnloadTileAsset(Tile tile) {
        if (_assetViews.containsKey(tile)) {
            DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "ARTICLE: %s UNLOADING TILE ASSET: %s", _article.getId(), tile.content.uri);

            IContent content = _assetViews.get(tile);
            if (content != null) {
                _scrollView.removeView(content.getView());
                content.getLifecycleDelegate().onExitFar();
            }

            _assetViews.remove(tile);
        }
    }

    /**
     * Returns the child index where the overlay view sits, or -1 when the factory returns null or
     * the overlay has no bounds; in those cases nothing is stored, so a later call tries again.
     * Indexes below -1 are rejected.
     */
    private int createAndPlaceOverlay(Overlay overlay, int zIndex) {
        if (zIndex < -1)
            throw new IllegalArgumentException("Unsupported z level " + zIndex);

        if (_overlayViews.containsKey(overlay)) {
            // Overlay already added. Bump refcount and return current index.
            OverlayContentRef overlayRef = _overlayViews.get(overlay);
            // An overlay already placed by another tile keeps its view and position; only its
            // reference count goes up.
            overlayRef.refCount++;

            zIndex = _scrollView.getContentView().indexOfChild(overlayRef.content.getView());
        } else {
            // First time we've seen this overlay, add it!
            IOverlayView content = _overlayFactory.contentForOverlay(_collectionContext, _contentContext, overlay, _anchorScale, this);
            if (content == null) {
                return -1;
            }

            if (overlay.bounds == null) {
                DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "Overlay bounds were null for overlay %s", overlay.id);
                return -1;
            }

            View overlayView = content.getView();
            content.getLifecycleDelegate().addVisibilityBlocker(this);

            final Rect overlayBounds = overlay.bounds;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(overlayBounds.width(), overlayBounds.height());
            lp.leftMargin = overlayBounds.left;
            lp.topMargin = overlayBounds.top;
            overlayView.setLayoutParams(lp);

            // With -1 the overlay is appended on top of all current children.
            if (zIndex == -1) {
                // If zIndex is not set, attach overlay at the end of the child list.
                zIndex = _scrollView.getContentView().getChildCount();
            }

            _scrollView.addView(overlayView, zIndex);

            if (_distanceFromFocusArticle == 0 && !content.getLifecycleDelegate().isFocused()) {
                // if this overlay should be in focus and it isn't currently, dispatch onFocus.
                content.getLifecycleDelegate().onFocus();
            }

            // The reference count starts at 1 for the tile that created the overlay.
            OverlayContentRef c = new OverlayContentRef(content);
            _overlayViews.put(overlay, c);
        }

        return zIndex;
    }

    /**
     * An overlay shared by tiles 1 and 2 has count 2; unloading tile 1 leaves 1 and keeps the
     * view, and unloading tile 2 drops it to 0, which removes the view and sends onExitFar.
     */
    private void removeAndUnloadOverlay(Overlay overlay) {
        if (_overlayViews.containsKey(overlay)) {
            final OverlayContentRef overlayContentRef = _overlayViews.get(overlay);
            overlayContentRef.refCount--;

            if (overlayContentRef.refCount < 1) {
                final IOverlayView content = overlayContentRef.content;
                _scrollView.removeView(content.getView());
                _overlayViews.remove(overlay);

                content.getLifecycleDelegate().onExitFar();
            }
        }
    }

    /**
     * Creates one handler per tile that watches the tile asset and the overlay views existing at
     * this moment until all report FULL readiness; overlays placed later are not added. The tile
     * is passed as the handler state and comes back in each callback.
     */
    private void registerReadyListeners(Tile tile) {
        if (!_contentReadyHandlers.containsKey(tile)) {
            final IContent tileContent = _assetViews.get(tile);
            List<IContent> overlays = new ArrayList<IContent>();
            if (tileContent != null) {
                overlays.add(tileContent);
            }
            for (Overlay o : tile.overlays) {
                final OverlayContentRef ref = _overlayViews.get(o);
                if (ref != null) {
                    overlays.add(ref.content);
                }
            }

            final ContentReadyHandler.ContentReadyListener listener = new ContentReadyHandler.ContentReadyListener() {

                @Override
                public void onShowContent(Object state) {
                    final Tile tile = (Tile) state;
                    showContent(tile, tileContent);
                }

                @Override
                public void onHideContent(Object state) {
                    final Tile tile = (Tile) state;
                    hideContent(tile, tileContent);
                }
            };
            ContentReadyHandler handler = new ContentReadyHandler(tile, overlays, listener, IContentLifecycle.ReadyState.FULL, _threadUtils);
            _contentReadyHandlers.put(tile, handler);
        }
    }

    /**
     * Dropping the tile from the visible set means a reloaded tile starts hidden and must become
     * ready again.
     */
    private void unregisterReadyListeners(Tile tile) {
        ContentReadyHandler handler = _contentReadyHandlers.remove(tile);
        if (handler != null) {
            handler.setEnabled(false);
        }
        _visibleTiles.remove(tile);
    }

    /**
     * Shows a tile only once per ready report: it lifts this controller's visibility blockers from
     * the asset and its overlays and marks the controller ready to display.
     */
    private void showContent(Tile tile, IContent tileContent) {
        if (!_visibleTiles.contains(tile)) {
            DpsLog.v(DpsLogCategory.ARTICLE_CONTROLLER, "showContent: tile=%d", tile.index);
            _visibleTiles.add(tile);
            if (tileContent != null) {
                tileContent.getLifecycleDelegate().removeVisibilityBlocker(this);
            }
            for (Overlay o : tile.overlays) {
                final OverlayContentRef ref = _overlayViews.get(o);
                if (ref != null && ref.content != null) {
                    ref.content.getLifecycleDelegate().removeVisibilityBlocker(this);
                }
            }
            setReadyToDisplay(true);
        }
    }

    /**
     * Overlays get a blocker again only when this tile is their sole user, so an overlay still
     * used by another shown tile stays visible.
     */
    private void hideContent(Tile tile, IContent tileContent) {
        if (_visibleTiles.contains(tile)) {
            DpsLog.v(DpsLogCategory.ARTICLE_CONTROLLER, "hideContent: tile=%d, article=%d", tile.index, _article.getId());
            _visibleTiles.remove(tile);
            if (tileContent != null) {
                tileContent.getLifecycleDelegate().addVisibilityBlocker(this);
            }
            for (Overlay o : tile.overlays) {
                final OverlayContentRef contentRef = _overlayViews.get(o);
                if (contentRef != null && contentRef.content != null && contentRef.refCount == 1) {
                    contentRef.content.getLifecycleDelegate().addVisibilityBlocker(this);
                }
            }
        }
    }

    @Override
    public View getView() {
        return _scrollView;
    }

    /**
     * Null data removes the entry, so retrieveDataForOverlay returns null both for removed keys
     * and for keys never stored.
     */
    @Override
    public void storeDataForOverlay(Overlay key, Object data) {
        if (data != null) {
            _overlayDataStore.put(key, data);
        } else {
            _overlayDataStore.remove(key);
        }
    }

    @Override
    public Object retrieveDataForOverlay(Overlay key) {
        return _overlayDataStore.get(key);
    }

}
