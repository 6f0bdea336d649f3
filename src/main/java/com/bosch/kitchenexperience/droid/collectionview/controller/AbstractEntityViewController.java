/*
 * Base of the page controllers in a collection. The constructor stores shared services and the
 * page's position, and setMaxDimensions lays the page's view out by its index. The show and hide
 * helpers add the splash screen, paywall and update pill to the page's EntityView on first use,
 * then only toggle their visibility. unloadController marks the controller destroyed, clears both
 * signals and removes the overlays, after which every show call and pending pill update returns
 * early. State saving carries only the paywall's state, kept aside until a paywall exists.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.browseview.view.UpdatePill;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.paywall.PaywallView;
import com.bosch.kitchenexperience.droid.collectionview.view.EntityView;
import com.bosch.kitchenexperience.droid.collectionview.view.SplashScreenView;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

/**
 * The controller of one page of a collection (a browse page or an article). It owns the page's
 * view, placed by its index in the collection's scroll view, and the overlays every page can show:
 * the splash screen while loading, the paywall and the update pill. The collection controller
 * drives it through the focus distance, visibility, window size and content lifecycle calls.
 */
public abstract class AbstractEntityViewController {

    /**
     * Bundle key under which onSaveInstanceState stores the paywall's Parcelable state.
     */
    private static final String PAYWALL_SAVED_STATE_KEY = "paywall_saved_state";
    /**
     * A non-immediate splash waits 300 ms, then fades in over 150 ms. Content hidden within the
     * first 300 ms never shows a splash, because hideSplashScreen sees alpha 0 and just sets GONE.
     */
    private static final long SPLASH_FADE_IN_DELAY_MILLIS = 300;
    private static final long SPLASH_FADE_IN_MILLIS = 150;

    /**
     * Set by the subclass's injection (the subclasses inject themselves), never private.
     */
    @Inject protected AuthenticationModel _authenticationModel;

    protected final CollectionContext _collectionContext;
    protected final CollectionElement _collectionElement;
    protected final ViewFactory _viewFactory;
    protected final BackgroundExecutor _backgroundExecutor;
    protected final ThreadUtils _threadUtils;
    protected final DeviceUtils _deviceUtils;

    /**
     * Volatile because updateUpdatePill reads it on the calling thread, which may be a background
     * thread, and again on the UI thread.
     */
    protected volatile boolean _isDestroyed = false;
    protected boolean _preventContentLoading;
    /**
     * Kept across calls, so setMaxDimensions with a null size still lays out with the last known
     * size.
     */
    protected Dimension _maxDimension = null;
    protected final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedLayoutSignal;
    protected UpdatePill _updatePill = null;

    /**
     * Any dispatch recomputes the pill; the change list itself is ignored.
     */
    protected final Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>> _publicationCanUpdateChangeHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>>() {
                @Override
                public void onDispatch(List<PropertyChange<UnversionedReference<Publication>>> changes) {
                    updateUpdatePill();
                }
            };

    protected final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _tlcCanUpdateChangeHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
                @Override
                public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> changes) {
                    updateUpdatePill();
                }
            };

    private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedLoadingSignal;
    /**
     * One instance per controller, handed out by getWindowSize.
     */
    private final WindowSize _windowSize = new WindowSize();

    /**
     * Volatile, since getters may run off the UI thread; readers copy it into a local before the
     * null check.
     */
    private volatile ContentElement<?> _contentElement;
    private int _distanceFromFocus;
    private int _viewableElementIndex;

    private SplashScreenView _splashScreenView = null;
    private PaywallView _paywallView = null;
    private Parcelable _paywallSavedState = null;

    /**
     * @param contentElement the page's content, or null when the subclass sets it later
     * @param distanceFromFocus the distance in pages from the page in focus
     * @param viewableElementIndex the index of the page among the collection's viewable elements
     * @param preventContentLoading whether the page must not load its content yet
     */
    protected AbstractEntityViewController(CollectionContext collectionContext, CollectionElement collectionElement,
                                           ContentElement<?> contentElement, int distanceFromFocus, int viewableElementIndex,
                                           boolean preventContentLoading, ViewFactory viewFactory,
                                           BackgroundExecutor backgroundExecutor, ThreadUtils threadUtils,
                                           DeviceUtils deviceUtils, SignalFactory signalFactory) {
        _collectionContext = collectionContext;
        _collectionElement = collectionElement;
        _contentElement = contentElement;
        _distanceFromFocus = distanceFromFocus;
        _viewableElementIndex = viewableElementIndex;
        _preventContentLoading = preventContentLoading;
        _viewFactory = viewFactory;
        _backgroundExecutor = backgroundExecutor;
        _threadUtils = threadUtils;
        _deviceUtils = deviceUtils;
        _finishedLoadingSignal = signalFactory.createSignal();
        _finishedLayoutSignal = signalFactory.createSignal();
    }

    public abstract EntityView getView();

    abstract boolean hasFinishedLoading();

    abstract boolean hasFinishedDownloading();

    abstract void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state);

    public ContentElement<?> getContentElement() {
        return _contentElement;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public int getViewableElementIndex() {
        return _viewableElementIndex;
    }

    /**
     * Dispatched with this controller once the page has loaded its content.
     */
    public Signal<AbstractEntityViewController> getFinishedLoadingSignal() {
        return _finishedLoadingSignal;
    }

    /**
     * Dispatched with this controller once the page's content has been laid out.
     */
    public Signal<AbstractEntityViewController> getFinishedLayoutSignal() {
        return _finishedLayoutSignal;
    }

    /**
     * The window locations this page holds in the current lifecycle pass.
     */
    public WindowSize getWindowSize() {
        return _windowSize;
    }

    /**
     * Sets the page size and index, and places the page's view at its index in the scroll view.
     * A null size keeps the one set before.
     */
    public void setMaxDimensions(Dimension maxDimension, int viewableElementIndex) {
        // A null size keeps the earlier one, but the index is always updated.
        if (maxDimension != null) {
            _maxDimension = maxDimension;
        }
        _viewableElementIndex = viewableElementIndex;
        // Layout waits until some size is known. With a width of 1080 and index 3, the left margin
        // is 3240, placing pages side by side in the scroll view.
        if (_maxDimension != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(_maxDimension.width, _maxDimension.height);
            params.leftMargin = viewableElementIndex * _maxDimension.width;
            getView().setLayoutParams(params);
        }
    }

    /**
     * Takes the page's share of the window; by default the vertical slice through its center.
     */
    void updateWindowSize(WindowSize windowSize) {
        // The default takes the vertical slice; subclasses can claim more or other parts.
        windowSize.consumeVerticalSlice();
    }

    void onLifecycleUpdateStarting() {
    }

    /**
     * @return whether the page's content fits in the memory left for the location
     */
    boolean addMemoryEstimate(WindowLocation location) {
        // The default reports that the page always fits.
        return true;
    }

    void setDistanceFromFocusCollectionElement(int distanceFromFocus, boolean visibleToUser) {
        // The base ignores visibleToUser; isVisible depends only on the distance being 0.
        _distanceFromFocus = distanceFromFocus;
    }

    /**
     * Called when the page comes into or leaves the user's sight while scrolling; pages with
     * content that reacts override this.
     */
    void setImmediateVisibility(boolean visibleToUser) {
    }

    /**
     * Called when the page moves relative to the page in focus; pages with an inner position
     * override this.
     */
    void updateFlattenedArticlePosition(int distanceFromCurrentEntity) {
    }

    void setPreventContentLoading(boolean preventContentLoading) {
        _preventContentLoading = preventContentLoading;
    }

    /**
     * Called when the collection fragment showing this page becomes, or stops being, the current
     * one; pages with content that reacts override this.
     */
    public void setFragmentAdded(boolean isFragmentAdded) {
    }

    /**
     * Resets the page's zoom; pages that zoom override this.
     */
    public void setArticleScaleToDefault() {
    }

    /**
     * Called on the UI thread when the page leaves the collection: the controller is done and its
     * overlays are removed.
     */
    public void unloadController() {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "%s(%x).unloadController", getClass().getSimpleName(), hashCode());
        // Set first, so pending pill updates and later show calls see it and return early.
        _isDestroyed = true;
        // Drops every handler, so nothing is told about a page that has left.
        _finishedLoadingSignal.removeAll();
        _finishedLayoutSignal.removeAll();

        EntityView view = getView();
        if (_splashScreenView != null) {
            // Detaches the splash screen from any operation it was showing.
            _splashScreenView.setOperation(null, null);
            view.removeView(_splashScreenView);
            _splashScreenView = null;
        }
        if (_paywallView != null) {
            view.removeView(_paywallView);
            _paywallView = null;
        }
        if (_updatePill != null) {
            // Clears the pill's back reference, so a late tap cannot reach this controller.
            _updatePill.setViewController(null);
            view.removeView(_updatePill);
            _updatePill = null;
        }
    }

    /**
     * @return the page's state to restore it with, or null for none
     */
    public Bundle onSaveInstanceState() {
        // A live paywall gives its current state; without one, state restored earlier and not yet
        // applied is saved again.
        if (_paywallView != null) {
            _paywallSavedState = _paywallView.onSaveInstanceState();
        }
        // No paywall state means no bundle at all.
        if (_paywallSavedState == null) {
            return null;
        }
        Bundle state = new Bundle();
        state.putParcelable(PAYWALL_SAVED_STATE_KEY, _paywallSavedState);
        return state;
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Applied now if the paywall exists; otherwise kept for showPaywall to apply when it
            // creates one.
            _paywallSavedState = savedInstanceState.getParcelable(PAYWALL_SAVED_STATE_KEY);
            if (_paywallView != null && _paywallSavedState != null) {
                _paywallView.onRestoreInstanceState(_paywallSavedState);
                _paywallSavedState = null;
            }
        }
    }

    /**
     * Applies the update the pill offers: for the top level collection, the publication's and the
     * collection's latest versions. Subclasses apply their own first. Pull to refresh applies it
     * the same way from a background thread, with no pill shown.
     */
    public void onUpdatePillTapped(UpdatePill pill) {
        // Only the top level collection applies publication and drawer collection updates here.
        if (_collectionContext.isTopLevelElement()) {
            _collectionContext.getPublication().update(true);
            _collectionContext.getDrawerCollectionElement().getUnversionedReference().update(true);
        }
        // Recomputed after the update, so the pill hides once canUpdate no longer holds.
        updateUpdatePill();
    }

    /* Helpers for the subclasses */

    protected SplashScreenView getSplashScreenView() {
        return _splashScreenView;
    }

    /**
     * Shows the splash screen over the page, creating it the first time. Must run on the UI thread.
     *
     * @param showImmediately true to show it at once; false to fade it in, so content that is
     *                        ready quickly does not flash a splash screen
     */
    protected void showSplashScreen(boolean showImmediately) {
        // No views are created for a controller that has been unloaded.
        if (_isDestroyed) {
            return;
        }
        EntityView view = getView();
        // The splash is created once; later calls reuse it and only reset it.
        if (_splashScreenView == null) {
            _splashScreenView = _viewFactory.createSplashScreenView(_collectionContext.getActivity(), view);
            _splashScreenView.setTitle(getSplashScreenTitle());
            _splashScreenView.setContentElement(_contentElement);
            view.addView(_splashScreenView);
        }
        // Cancels a running fade-in or hide, so it cannot overwrite the alpha set below.
        _splashScreenView.animate().cancel();
        // Restores every child to full opacity in case an earlier animation changed it.
        for (int i = 0; i < _splashScreenView.getChildCount(); i++) {
            _splashScreenView.getChildAt(i).setAlpha(1f);
        }
        _splashScreenView.setVisibility(View.VISIBLE);
        if (showImmediately) {
            _splashScreenView.setAlpha(1f);
        } else {
            // Starts transparent and visible, so the delay below leaves nothing on screen.
            _splashScreenView.setAlpha(0f);
            _splashScreenView.animate().alpha(1f).setStartDelay(SPLASH_FADE_IN_DELAY_MILLIS).setDuration(SPLASH_FADE_IN_MILLIS);
        }
    }

    /**
     * Hides the splash screen, if shown. Must run on the UI thread.
     */
    protected void hideSplashScreen(SplashScreenView.AnimationType animationType) {
        // Nothing to hide when the splash is missing or already not visible.
        if (_splashScreenView == null || _splashScreenView.getVisibility() != View.VISIBLE) {
            return;
        }
        _splashScreenView.animate().cancel();
        // Animates only when there is something to see. A splash that is detached, or still at
        // alpha 0 in its fade-in delay, goes straight to GONE.
        if (_splashScreenView.isAttachedToWindow() && _splashScreenView.getAlpha() > 0f) {
            _splashScreenView.animate(animationType);
        } else {
            _splashScreenView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the paywall over the page, creating it the first time. Must run on the UI thread.
     */
    protected void showPaywall() {
        if (_isDestroyed) {
            return;
        }
        // Created on first use; later calls only show the existing paywall again.
        if (_paywallView == null) {
            CollectionActivity activity = _collectionContext.getActivity();
            _paywallView = _viewFactory.createPaywallView(activity, getView(), _collectionElement.getCollection(), _contentElement);
            _paywallView.setTitle(getPaywallTitle());
            _paywallView.setAuthor(getAuthor());
            getView().addView(_paywallView);
        } else {
            _paywallView.setVisibility(View.VISIBLE);
        }
        // Refreshed on every show, not only on creation.
        _paywallView.updateAuthenticationState();
        // Pending state is applied once and then cleared, so a later show does not restore it
        // again.
        if (_paywallSavedState != null) {
            _paywallView.onRestoreInstanceState(_paywallSavedState);
            _paywallSavedState = null;
        }
    }

    /**
     * Hides the paywall, if shown. Must run on the UI thread.
     */
    protected void hidePaywall() {
        if (_paywallView != null && _paywallView.getVisibility() == View.VISIBLE) {
            // A detached view cannot run its hide animation.
            if (_paywallView.isAttachedToWindow()) {
                _paywallView.hidePaywall();
            } else {
                // A detached paywall is hidden at once instead of animated.
                _paywallView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the content the page shows, also on the splash screen. Must run on the UI thread.
     */
    protected void setContentElement(ContentElement<?> contentElement) {
        // Stored even when no splash exists; a splash created later reads this field.
        _contentElement = contentElement;
        if (_splashScreenView != null) {
            // An existing splash is updated in place, with the title taken from the new content.
            _splashScreenView.setContentElement(contentElement);
            _splashScreenView.setTitle(getSplashScreenTitle());
        }
    }

    protected void onFinishedLoading() {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "%s(%x) finished loading", getClass().getSimpleName(), hashCode());
        // Handlers receive this controller.
        _finishedLoadingSignal.dispatch(this);
    }

    protected void onFinishedDownloading() {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "%s(%x) finished downloading", getClass().getSimpleName(), hashCode());
    }

    /**
     * Shows the update pill when {@link #needsUpdatePill()}, else hides it. May be called from any
     * thread.
     */
    protected void updateUpdatePill() {
        // needsUpdatePill is evaluated on the calling thread, which may be a background thread.
        // Only the view work is posted to the UI thread.
        final boolean needsUpdatePill = !_isDestroyed && needsUpdatePill();
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the controller may be unloaded between posting and
                // running.
                if (_isDestroyed) {
                    return;
                }
                if (needsUpdatePill) {
                    // The pill is created once, then only its visibility changes.
                    if (_updatePill == null) {
                        ViewGroup view = getView();
                        _updatePill = _viewFactory.createUpdatePill(_collectionContext.getActivity(), view);
                        _updatePill.setViewController(AbstractEntityViewController.this);
                        // The page lies under the status bar and the app bar: the pill goes below them.
                        ((ViewGroup.MarginLayoutParams) _updatePill.getLayoutParams()).topMargin +=
                                _deviceUtils.getActionBarHeight(_collectionContext.getActivity()) + _deviceUtils.getStatusBarHeight();
                        view.addView(_updatePill);
                    }
                    _updatePill.setVisibility(View.VISIBLE);
                } else if (_updatePill != null) {
                    // GONE rather than removal keeps the pill for reuse.
                    _updatePill.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * @return whether this page is the one in focus
     */
    protected boolean isVisible() {
        // Distance 0 means the page in focus; any other distance, such as 1 or -1, counts as not
        // visible.
        return _distanceFromFocus == 0;
    }

    protected String getSplashScreenTitle() {
        // Reads the volatile field once, so the null check and the call see the same value.
        ContentElement<?> contentElement = _contentElement;
        return contentElement != null ? contentElement.getTitle() : null;
    }

    protected String getPaywallTitle() {
        ContentElement<?> contentElement = _contentElement;
        return contentElement != null ? contentElement.getTitle() : null;
    }

    protected String getAuthor() {
        ContentElement<?> contentElement = _contentElement;
        return contentElement != null ? contentElement.getAuthor() : null;
    }

    protected boolean needsUpdatePill() {
        return hasAppliableUpdate();
    }

    /**
     * @return whether an update can be applied: for the top level collection, a newer publication
     * or top level collection
     */
    protected boolean hasAppliableUpdate() {
        // Nested collections never get an update this way; for the top level one, either a newer
        // publication or a newer drawer collection is enough.
        return _collectionContext.isTopLevelElement()
                && (_collectionContext.getPublication().canUpdate()
                    || _collectionContext.getDrawerCollectionElement().getUnversionedReference().canUpdate());
    }
}
