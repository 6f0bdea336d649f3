/*
 * Drives the collection screen's HUD: the toolbar, its menu buttons and the system status and
 * navigation bars, which it slides, restyles and fills in to follow the element in focus. Outside
 * callers feed it a collection context, an action bar menu and focus changes, and the signal
 * handlers it registers call back into the same update methods. Menu button updates need the menu
 * to be set first, so a focus that arrives earlier is applied again once setActionBarMenu runs.
 * Button visibility is computed twice: at once on the UI thread from cached offers and
 * entitlements, then on the background executor after blocking refreshes, and that result is
 * posted back only if the focus has not moved. _hudState records the requested state, and _lock,
 * while it holds SHOWN, keeps show and hide from moving any view until unlock applies the recorded
 * state.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannedString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.analytics.SearchEvents;
import com.bosch.kitchenexperience.droid.analytics.metrics.ReferralMetrics;
import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.chrome.ChromeStyleDescriptor;
import com.bosch.kitchenexperience.droid.chrome.ChromeViewType;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.paywall.PaywallDialogFragment;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinView;
import com.bosch.kitchenexperience.droid.collectionview.view.CollectionDrawerLayout;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.entitlement.Offer;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.CollectionScrollPosition;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.search.DpsSearchView;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.FontUtils;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance per collection activity. Every signal and accessibility listener it registers in
 * the constructor, setCollectionContext and setFocusContent is removed again in onDestroy, so
 * onDestroy must run before the controller is dropped.
 */
public class HudViewController {

    /**
     * How long the HUD stays after hideDelayed before it hides.
     */
    private static final long HIDE_DELAY_MILLIS = 3000;

    /**
     * Held weakly so the controller does not keep the activity alive. get() can return null after
     * collection, and the show, hide and styling paths check for that before touching views.
     */
    private final WeakReference<CollectionActivity> _activity;
    private final ThreadUtils _threadUtils;
    private final ReferralMetrics _referralMetrics;
    private final BackgroundExecutor _executor;
    private final NetworkUtils _networkUtils;
    private final EntitlementService _entitlementService;
    private final AuthenticationModel _authenticationModel;
    private final ViewFactory _viewFactory;
    private final PreferencesService _preferencesService;
    private final DeviceUtils _deviceUtils;
    private final SearchEvents _searchEvents;
    private final FontUtils _fontUtils;
    private final ChromeCustomization _chromeCustomization;
    /**
     * Both descriptors are read once in the constructor. Either may be null, and then the matching
     * styling is skipped entirely.
     */
    private ChromeStyleDescriptor _hudStyleDescriptor;
    private ChromeStyleDescriptor _searchStyleDescriptor;
    private ActionBar _actionBar;
    private CollectionContext _context = null;
    /**
     * Null until setActionBarMenu runs. setFocusElement and the accessibility listeners use
     * non-null here to mean the menu exists and buttons can be updated.
     */
    private WeakReference<Menu> _actionBarMenu = null;
    /**
     * Taken from the context in setCollectionContext. updateTitle uses it only as a sign that the
     * context has been set.
     */
    private CollectionElement _collectionElement;
    /**
     * The focused pair, changed only in setFocusContent. The property, content and
     * unversioned-reference handlers stay attached to whichever elements are stored here.
     */
    private CollectionElement _focusCollectionElement = null;
    private ContentElement _focusContentElement = null;
    /**
     * Each flag turns true once its button has been styled, and the shown code never sets one back
     * to false. When all six are true, customizeActionBarIfNecessary does nothing at all.
     */
    private boolean _isUpButtonCustomized = false;
    private boolean _isHamburgerButtonCustomized = false;
    private boolean _isCollapseButtonCustomized = false;
    private boolean _isBuyButtonCustomized = false;
    private boolean _isShareButtonCustomized = false;
    private boolean _isSearchButtonCustomized = false;

    /**
     * The menu's search item. It is null until enableSearch resolves it and is cleared by
     * setActionBarMenu, so a new menu gets its own item resolved and wired.
     */
    private MenuItem _searchItem;
    private WeakReference<CollectionDrawerLayout> _drawerLayout;
    /**
     * Installed as the action bar's custom view. setButtonsVisibility toggles its display and
     * binds it to the focused collection only while the pin icon should show.
     */
    private final PinView _pinView;

    /**
     * Only the activity is checked for null; the other collaborators are used directly. The
     * constructor prepares the action bar, installs the hidden pin view, applies the initial HUD
     * state without animation and subscribes to network, entitlement, authentication and
     * accessibility changes.
     */
    HudViewController(CollectionActivity activity,
                      ThreadUtils threadUtils,
                      ReferralMetrics referralMetrics,
                      BackgroundExecutor executor,
                      NetworkUtils networkUtils,
                      EntitlementService entitlementService,
                      AuthenticationModel authenticationModel,
                      ViewFactory viewFactory,
                      PreferencesService preferencesService,
                      DeviceUtils deviceUtils,
                      SearchEvents searchEvents,
                      FontUtils fontUtils,
                      ChromeCustomization chromeCustomization) {
        if (activity == null) {
            throw new NullPointerException("Expected a non-null activity!");
        }

        DpsLog.v(DpsLogCategory.HUD, "HudViewController(%x)", hashCode());
        _activity = new WeakReference<>(activity);
        _threadUtils = threadUtils;
        _referralMetrics = referralMetrics;
        _executor = executor;
        _networkUtils = networkUtils;
        _entitlementService = entitlementService;
        _authenticationModel = authenticationModel;
        _viewFactory = viewFactory;
        _preferencesService = preferencesService;
        _deviceUtils = deviceUtils;
        _searchEvents = searchEvents;
        _fontUtils = fontUtils;
        _chromeCustomization = chromeCustomization;

        _hudStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        _searchStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SEARCH);

        _actionBar = activity.getSupportActionBar();
        // Up navigation is enabled once, and the title starts as a blank placeholder until
        // updateTitle sets the focused element's title.
        _actionBar.setDisplayHomeAsUpEnabled(true);
        _actionBar.setTitle(" ");

        _pinView = _viewFactory.createPinView(activity, null);
        // The theme's action bar size becomes the pin view's width, so the pin takes a slot as
        // wide as the bar is tall. getDimension falls back to 0 when the attribute is missing, and
        // the TypedArray must be recycled once it has been read.
        TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        ActionBar.LayoutParams params = new ActionBar.LayoutParams((int) styledAttributes.getDimension(0, 0), ActionBar.LayoutParams.MATCH_PARENT);
        styledAttributes.recycle();
        params.gravity = Gravity.END;

        _actionBar.setCustomView(_pinView, params);
        // The custom view stays off until setButtonsVisibility finds a pinnable collection that
        // may show its pin icon.
        _actionBar.setDisplayShowCustomEnabled(false);

        // With no focus yet, DEFAULT mode only installs the system UI listener here. The fixed
        // modes apply their show or hide straight away.
        updateHudVisibility(false);

        // These three handlers can fire on any thread. Each one hands its work to the UI thread
        // through runOnUiThread.
        networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);
        authenticationModel.getChangedSignal().add(_authenticationChangedHandler);

        // The accessibility manager may be null, and the listeners are registered only when it
        // exists. They re-run button updates because the refresh item depends on TalkBack.
        AccessibilityManager am = deviceUtils.getAccessibilityManager();
        if (am != null) {
            am.addTouchExplorationStateChangeListener(_touchExplorationStateChangeListener);
            am.addAccessibilityStateChangeListener(_accessibilityStateChangeListener);
        }
    }

    /**
     * Chooses between show and hide from the focus and the chrome mode. A focused search
     * collection always shows the HUD. STATUS_BAR_ONLY and ALWAYS_OFF hide, and hideAllowed is
     * always true in those modes. ALWAYS_ON shows. DEFAULT shows for a visible filtered collection
     * without a paywall, and schedules a delayed hide for an article.
     */
    private void updateHudVisibility(boolean animate) {
        View decorView = getDecorView();
        if (decorView != null) {
            if (_focusContentElement instanceof Collection && ((Collection) _focusContentElement).isSearch()) {
                show();
            } else {
                ChromeCustomization.HudVisibility hudVisibility = _chromeCustomization.getHudVisibility();
                if (hudVisibility == ChromeCustomization.HudVisibility.STATUS_BAR_ONLY) {
                    if (hideAllowed()) {
                        hide(animate);
                    }
                } else if (hudVisibility == ChromeCustomization.HudVisibility.ALWAYS_ON) {
                    show();
                } else if (hudVisibility == ChromeCustomization.HudVisibility.ALWAYS_OFF) {
                    if (hideAllowed()) {
                        hide(animate);
                    }
                } else {
                    // The listener field doubles as an "installed" flag, so the layout flags and
                    // the listener are set up only on the first DEFAULT-mode pass.
                    if (_defaultStatusBarVisibilityChangeListener == null) {
                        // Initialize our flags when the handler is first installed.
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                        _defaultStatusBarVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                // While a lock holds, changes to the system bars do not move the
                                // HUD. Otherwise the HUD follows the status bar: when the
                                // FULLSCREEN bit is clear, the bars were revealed and the HUD
                                // shows too.
                                if (_lock == null) {
                                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                        show();
                                    } else {
                                        hide();
                                    }
                                }
                            }
                        };
                        decorView.setOnSystemUiVisibilityChangeListener(_defaultStatusBarVisibilityChangeListener);
                    }
                    if (_focusContentElement instanceof FilteredCollection) {
                        FilteredCollection collection = (FilteredCollection) _focusContentElement;
                        // Relies on the focused collection element being non-null whenever the
                        // content is a FilteredCollection, which setFocusContent provides when
                        // both come from the same element.
                        if (collection.isVisible() && !_focusCollectionElement.isPaywallShown()) {
                            show();
                        }
                    } else if (_focusContentElement instanceof Article) {
                        // Over an article, the HUD stays up for HIDE_DELAY_MILLIS (3000 ms) and
                        // then _hideRunnable decides whether to hide.
                        hideDelayed();
                    }
                }
            }
        }
    }

    /**
     * Built lazily by the getters below and cached, so every tinted drawable shares one filter per
     * descriptor.
     */
    private PorterDuffColorFilter _hudPrimaryColorFilter = null;
    private PorterDuffColorFilter _searchPrimaryColorFilter = null;

    /**
     * Walks the toolbar's direct children. TextViews get the title font, color and size. The Up,
     * drawer and collapse ImageButtons are tinted once each. An ActionMenuView is handed to
     * customizeActionMenuView. The background and title styling are applied again on every call
     * until all six buttons are flagged, because buttons appear only as menus and search states
     * change.
     */
    private void customizeActionBarIfNecessary() {
        if (_hudStyleDescriptor != null && (!_isUpButtonCustomized || !_isHamburgerButtonCustomized
                || !_isCollapseButtonCustomized || !_isBuyButtonCustomized || !_isShareButtonCustomized || !_isSearchButtonCustomized)) {
            AppCompatActivity activity = _activity.get();
            if (activity != null) {
                Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

                if (toolbar != null) {
                    if (_hudStyleDescriptor.backgroundColor != null) {
                        toolbar.setBackgroundColor(_hudStyleDescriptor.backgroundColor);
                    }

                    for (int i = 0; i < toolbar.getChildCount(); i++) {
                        View view = toolbar.getChildAt(i);

                        if (view instanceof TextView) {
                            TextView titleView = (TextView) view;
                            if (_hudStyleDescriptor.fontFace != null) {
                                titleView.setTypeface(_fontUtils.getFontFace(_hudStyleDescriptor.fontFace));
                            }
                            if (_hudStyleDescriptor.fontColor != null) {
                                titleView.setTextColor(_hudStyleDescriptor.fontColor);
                            }
                            if (_hudStyleDescriptor.fontSize != null) {
                                titleView.setTextSize(_hudStyleDescriptor.fontSize);
                            }
                        } else if (view instanceof ImageButton) {
                            // The Up, Hamburger and Collapse buttons are recognized by their content descriptions
                            if (!_isUpButtonCustomized && Objects.equals(activity.getResources().getString(R.string.abc_action_bar_up_description), view.getContentDescription().toString())) {
                                _isUpButtonCustomized = true;
                            } else if (!_isHamburgerButtonCustomized && Objects.equals(activity.getResources().getString(R.string.openDrawer), view.getContentDescription().toString())) {
                                _isHamburgerButtonCustomized = true;
                            } else if (!_isCollapseButtonCustomized && Objects.equals(activity.getResources().getString(R.string.abc_toolbar_collapse_description), view.getContentDescription().toString())) {
                                _isCollapseButtonCustomized = true;
                            } else {
                                continue;
                            }

                            DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "setColorFilter for ImageButton[%s]", view.getContentDescription());
                            // SRC_IN keeps the icon's shape and alpha but replaces its color with
                            // the primary color. The getter returns null when no primary color is
                            // configured, and then no tint is applied.
                            if (getHudPrimaryColorFilter() != null) {
                                ((ImageButton) view).getDrawable().setColorFilter(getHudPrimaryColorFilter());
                            }
                        } else if (view instanceof ActionMenuView) {
                            customizeActionMenuView((ActionMenuView) view);
                        } else {
                            DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "Unknown view encountered (%s), thus not customizing it.", view.getClass().getSimpleName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Styles the Share, Buy and Search items of the action menu, telling them apart by content
     * description, with the same one-time flags as the toolbar buttons. Text styling is applied
     * directly. The icon tint is posted to each item view's queue, so it runs after the current
     * pass instead of immediately.
     */
    private void customizeActionMenuView(ActionMenuView view) {
        final AppCompatActivity activity = _activity.get();

        if (activity != null && view != null) {
            for (int i = 0; i < view.getChildCount(); i++) {
                View childView = view.getChildAt(i);

                if (childView instanceof ActionMenuItemView) {
                    final ActionMenuItemView itemView = (ActionMenuItemView) childView;

                    // 'Share', 'Buy' and 'Search' are recognized by their content descriptions
                    if (!_isShareButtonCustomized && Objects.equals(activity.getResources().getString(R.string.menu_share), childView.getContentDescription().toString())) {
                        _isShareButtonCustomized = true;
                    } else if (!_isBuyButtonCustomized && Objects.equals(activity.getResources().getString(R.string.menu_buy), childView.getContentDescription().toString())) {
                        _isBuyButtonCustomized = true;
                    } else if (!_isSearchButtonCustomized && Objects.equals(activity.getResources().getString(R.string.menu_search), childView.getContentDescription().toString())) {
                        _isSearchButtonCustomized = true;
                    } else {
                        continue;
                    }

                    if (_hudStyleDescriptor.fontFace != null) {
                        itemView.setTypeface(_fontUtils.getFontFace(_hudStyleDescriptor.fontFace));
                    }
                    if (_hudStyleDescriptor.fontColor != null) {
                        itemView.setTextColor(_hudStyleDescriptor.fontColor);
                    }
                    if (_hudStyleDescriptor.fontSize != null) {
                        itemView.setTextSize(_hudStyleDescriptor.fontSize);
                    }

                    Drawable[] compoundDrawables = itemView.getCompoundDrawables();
                    // Compound drawables come as the four sides of the text. Only the non-null
                    // ones are tinted, and each gets its own posted runnable.
                    for (int j = 0; j < compoundDrawables.length; ++j) {

                        final Drawable compoundDrawable = compoundDrawables[j];

                        if (compoundDrawable != null && getHudPrimaryColorFilter() != null) {
                            itemView.post(new Runnable() {
                                @Override
                                public void run() {
                                    compoundDrawable.setColorFilter(getHudPrimaryColorFilter());
                                }
                            });
                        }
                    }
                } else {
                    // A menu child other than an item view is only logged and left unstyled.
                    DpsLog.d(DpsLogCategory.HUD, "Expecting ActionMenuItemView but obtained a %s [%s]",
                            childView.getClass().getSimpleName(), childView.getContentDescription());
                }
            }
        }
    }

    /**
     * Returns null until the descriptor has a primary color. Because the null check repeats on
     * each call, the filter is built on the first call where the color exists and is then reused.
     */
    private PorterDuffColorFilter getHudPrimaryColorFilter() {
        if (_hudPrimaryColorFilter == null && _hudStyleDescriptor != null && _hudStyleDescriptor.primaryColor != null) {
            _hudPrimaryColorFilter = new PorterDuffColorFilter(_hudStyleDescriptor.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        return _hudPrimaryColorFilter;
    }

    /**
     * Same lazy build as the HUD filter, but from the search descriptor. It tints the search icon,
     * its text field's drawables, the hint image and the close and voice buttons.
     */
    private PorterDuffColorFilter getSearchPrimaryColorFilter() {
        if (_searchPrimaryColorFilter == null && _searchStyleDescriptor != null && _searchStyleDescriptor.primaryColor != null) {
            _searchPrimaryColorFilter = new PorterDuffColorFilter(_searchStyleDescriptor.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        return _searchPrimaryColorFilter;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setCollectionContext(CollectionContext context) {
        _context = context;
        _collectionElement = _context.getCollectionElement();

        _context.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
        setFocusElement(_context.getCollectionElementInFocus());
    }

    /**
     * The title and buttons follow the element in focus. Like the other button updates, this waits
     * for the action bar menu; setActionBarMenu hands on a focus that came before the menu. Scroll
     * position signals may come off the UI thread.
     */
    private void setFocusElement(final CollectionElement focusElement) {
        // The menu check runs inside the posted runnable, so it reflects the state at run time. A
        // null element passes null content, which clears the focus.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_actionBarMenu != null) {
                    setFocusContent(focusElement, focusElement == null ? null : focusElement.getContentElement());
                }
            }
        });
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setFocusContent(CollectionElement collectionElement, ContentElement contentElement) {
        // Compared by identity, so the same element passed again causes no re-subscription.
        if (_focusCollectionElement != collectionElement) {
            if (_focusCollectionElement != null) {
                _focusCollectionElement.getChangedSignal().remove(_propertyChangedHandler);

                if (!_focusCollectionElement.isVersioned()) {
                    _focusCollectionElement.getUnversionedReference().getChangedSignal().remove(_unversionedRefChangedHandler);
                }
            }

            _focusCollectionElement = collectionElement;

            if (_focusCollectionElement != null) {
                _focusCollectionElement.getChangedSignal().add(_propertyChangedHandler);

                if (!_focusCollectionElement.isVersioned()) {
                    _focusCollectionElement.getUnversionedReference().getChangedSignal().add(_unversionedRefChangedHandler);
                }
            }
        }

        if (_focusContentElement != contentElement) {
            if (_focusContentElement != null) {
                _focusContentElement.getChangedSignal().remove(_contentChangedHandler);
            }

            _focusContentElement = contentElement;

            if (_focusContentElement != null) {
                _focusContentElement.getChangedSignal().add(_contentChangedHandler);
            }

            // The order matters: updateSearchView expands or collapses the search item before
            // updateActionBarButtons reads isSearchViewExpanded, so the buttons match the new
            // search state. Visibility comes last and is animated.
            updateTitle();
            updateSearchView();
            updateActionBarButtons();
            updateHudVisibility(true);
        } else if (collectionElement == null && contentElement == null) {
            updateActionBarButtons();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setCollectionDrawerLayout(CollectionDrawerLayout drawerLayout) {
        _drawerLayout = new WeakReference<>(drawerLayout);
    }

    /**
     * A new menu invalidates the old search item, so the item is cleared and search is enabled
     * again against this menu. Buttons are then updated for the current focus.
     */
    public void setActionBarMenu(Menu menu) {
        _actionBarMenu = new WeakReference<>(menu);
        _searchItem = null;
        enableSearchIfNecessary();
        // A focus request made before any menu existed was dropped by setFocusElement, so it is
        // requested again here. Once a focus is set, it is kept as it is.
        if (_context != null && _focusCollectionElement == null) {
            setFocusElement(_context.getCollectionElementInFocus());
        }
        updateActionBarButtons();
    }

    /**
     * Needs setCollectionContext to have run, and otherwise only logs. The title comes from the
     * focus content and defaults to the blank placeholder when nothing is focused. The chosen
     * title is also announced through accessibility on the window's decor view.
     */
    private void updateTitle() {
        if (_collectionElement == null) {
            DpsLog.d(DpsLogCategory.HUD, "updateTitle but _collectionElement == null");
        } else {
            AppCompatActivity activity = _activity.get();
            if (activity != null) {
                String title = " ";
                if (_focusContentElement != null) {
                    //show version if property is set
                    title = _focusContentElement.getTitle();
                    // With the "ShowBrowseEntityVersion" preference on (default off), the version
                    // string is parsed as an int and appended. A title "Soups" with version "7"
                    // becomes "Soups (7)".
                    boolean showBrowseEntityVersion = _preferencesService.getBoolean("ShowBrowseEntityVersion", false);
                    if (showBrowseEntityVersion)
                        title = title + " (" + Integer.parseInt(_focusContentElement.getVersion()) + ")";

                    // A search collection with no title is labelled with its search keyword.
                    if ((title == null) && (_focusContentElement instanceof Collection) && ((Collection) _focusContentElement).isSearch()) {
                        title = ((Collection) _focusContentElement).getSearchKeyword();
                    }
                }

                activity.getSupportActionBar().setTitle(title);
                DpsLog.d(DpsLogCategory.HUD, "updateTitle to %s", title);
                _context.getActivity().getWindow().getDecorView().announceForAccessibility(title);
            }
        }
    }

    /**
     * Decides which of the four HUD controls show for the focused element. On the UI thread it
     * uses cached entitlement data, applies the result, then queues a second pass on the executor.
     * On a background thread it blocks on an offer refresh and possibly an entitlement refresh,
     * then posts its result back to the UI thread.
     */
    private void updateActionBarButtons(final boolean isSearchViewExpanded) {
        // The focus fields are copied first because they can change while the background pass
        // waits on network operations. The copies identify what this pass computed for.
        final CollectionElement collectionElement = _focusCollectionElement;
        final ContentElement contentElement = _focusContentElement;
        String elId = contentElement == null ? "" : contentElement.getEntityId();
        DpsLog.v(DpsLogCategory.HUD, "updateActionBarButtons for %s", elId);
        final boolean isMainThread = _threadUtils.isMainThread();
        // Sharing depends on the current publication's setting and is false when there is no
        // context or publication.
        final boolean isSocialSharingEnabled = _context != null && _context.getPublication() != null
                && _context.getPublication().getCurrent().isSocialSharingEnabled();
        boolean showOffersButton = false;
        boolean showPinIcon = false;
        boolean showRefreshButton = false;
        boolean showShareButton = false;

        if (!isMainThread) {
            _needsOffersRefreshOnReconnect.set(false);
        }

        // Capture current content element id for log messages.
        final String contentElementId = contentElement == null ? null : contentElement.getId();

        // If the search view is expanded or the focus content is not a collection, show or hide the elements as necessary.
        if (!(contentElement instanceof Collection) || collectionElement.getUnversionedReference().shouldForceAutoUpdate() || isSearchViewExpanded) {
            if ((contentElement instanceof Article) && isSocialSharingEnabled && !isSearchViewExpanded) {
                showShareButton = true;
            }

            DpsLog.d(DpsLogCategory.HUD, "Hiding hud offers and pin buttons because the focus element is not a Collection, or it is a collection that is not in a ready state, or the searchview is expanded. contentElementId=%s", contentElementId);
            // A background pass applies nothing here; its result is posted at the end of the
            // method.
            if (isMainThread) {
                setButtonsVisibility(showOffersButton, showPinIcon, showRefreshButton, showShareButton, null, null);
            }
        } else {

            // The cast requires any Collection reaching this branch to be a FilteredCollection.
            final FilteredCollection collection = (FilteredCollection) contentElement;
            boolean isPinnable = collection.isPinnable();
            // The refresh item is visible exactly when the device reports TalkBack enabled. The
            // accessibility listeners re-run this method when that state changes.
            showRefreshButton = _deviceUtils.isTalkbackEnabled();

            // If we're not on the main thread, attempt to refresh offers.
            if (!isMainThread) {
                // Blocks this background thread until the refresh ends. An exception is logged,
                // and the operation's state then decides failure. A FAILED refresh arms the
                // reconnect flag, so the network handler retries once connectivity returns.
                Operation operation = collection.refreshOffers();
                try {
                    operation.waitForCompletion();
                } catch (Exception e) {
                    DpsLog.e(DpsLogCategory.HUD, e);
                }
                if (operation.getState() == OperationState.FAILED) {
                    DpsLog.e(DpsLogCategory.HUD, "Failed to refresh offers for contentElementId=%s", contentElementId);
                    _needsOffersRefreshOnReconnect.set(true);
                }
            }
            // Reads the offers the entitlement service already holds, which after a background
            // refresh includes the refreshed list. Null or an empty list means there is nothing to
            // buy.
            List<Offer> offers = _entitlementService.getExistingOffers(collection);

            // One free offer is enough, so the loop stops at the first one found.
            boolean hasFreeOffer = false;
            if (offers != null && !offers.isEmpty()) {
                for (Offer offer : offers) {
                    if (offer.isFree) {
                        hasFreeOffer = true;
                        break;
                    }
                }
            }

            boolean isEntitled = false;
            // The pin icon needs a pinnable collection and the "EnableExplicitDownload" preference
            // (default true). A free collection always gets it, and a paid one only when entitled.
            if (isPinnable && _preferencesService.getBoolean("EnableExplicitDownload", true)) {
                if (hasFreeOffer) {
                    // Show pin icon if collection is free.
                    showPinIcon = true;
                    DpsLog.d(DpsLogCategory.HUD, "Showing hud pin icon because allowDownload=true and the collection is free. contentElementId=%s", contentElementId);
                } else {
                    // Show pin icon if the collection is not free and we are entitled to it.
                    if (isMainThread) {
                        // The UI thread uses only the cached entitlement, passing whether the
                        // device is offline. The background pass may refresh entitlements first
                        // through isCollectionEntitled.
                        isEntitled = collection.isEntitled(!_networkUtils.isOnline());
                    } else {
                        isEntitled = isCollectionEntitled(collection);
                    }
                    showPinIcon = isEntitled;
                    if (showPinIcon) {
                        DpsLog.d(DpsLogCategory.HUD, "Showing hud pin icon because allowDownload=true and the collection is not free but we're entitled to it. contentElementId=%s", contentElementId);
                    } else {
                        DpsLog.d(DpsLogCategory.HUD, "Hiding hud pin icon because allowDownload=true and the collection is not free and we're not entitled to it. contentElementId=%s", contentElementId);
                    }
                }
            } else {
                DpsLog.d(DpsLogCategory.HUD, "Hiding hud pin icon because allowDownload=false. contentElementId=%s", contentElementId);
                // If explicit download is disabled, still determine entitlement and do not show pin icon.
                if (isMainThread) {
                    // Entitlement is still worked out with the pin hidden, because it decides
                    // whether the offers button shows.
                    isEntitled = collection.isEntitled(!_networkUtils.isOnline());
                } else {
                    isEntitled = isCollectionEntitled(collection);
                }
            }

            // Offers show only for something to buy that the user cannot already use. With a pin
            // hidden, not entitled, and offers [paid] but none free, the button shows. A pin icon,
            // an entitlement or any free offer hides it.
            showOffersButton = !showPinIcon && !isEntitled && offers != null && !offers.isEmpty() && !hasFreeOffer;
            if (showOffersButton) {
                DpsLog.d(DpsLogCategory.HUD, "Showing hud offers button. showPinIcon=%b, isEntitled=%b, hasFreeOffer=%b, offers=%s, contentElementId=%s",
                        showPinIcon, isEntitled, hasFreeOffer, offers, contentElementId);
            } else {
                DpsLog.d(DpsLogCategory.HUD, "Hiding hud offers button. showPinIcon=%b, isEntitled=%b, hasFreeOffer=%b, offers=%s, contentElementId=%s",
                        showPinIcon, isEntitled, hasFreeOffer, offers, contentElementId);
            }

            // The quick cached result appears at once, and the executor pass then refines it with
            // refreshed offers and entitlements. That pass re-reads the current focus and search
            // state through the no-argument overload.
            if (isMainThread) {
                setButtonsVisibility(showOffersButton, showPinIcon, showRefreshButton, showShareButton, collectionElement, collection);

                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateActionBarButtons();
                    }
                });
            }
        }

        // The local results are copied into finals for the runnable. They are applied only if the
        // activity is alive and the focus content is still the same instance this pass computed
        // for; otherwise the newer focus's own pass will set the buttons.
        if (!isMainThread) {
            final boolean offersButtonVisible = showOffersButton;
            final boolean pinIconVisible = showPinIcon;
            final boolean refreshButtonVisible = showRefreshButton;
            final boolean shareButtonVisible = showShareButton;
            final String elementId = contentElementId;
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppCompatActivity activity = _activity.get();
                    if (activity != null && !activity.isDestroyed()) {
                        if (contentElement == _focusContentElement) {
                            FilteredCollection focusCollection = _focusContentElement instanceof FilteredCollection
                                    ? (FilteredCollection) _focusContentElement : null;
                            setButtonsVisibility(offersButtonVisible, pinIconVisible, refreshButtonVisible, shareButtonVisible, _focusCollectionElement, focusCollection);
                        } else {
                            DpsLog.d(DpsLogCategory.HUD, "Focus element changed while we were updating offers. Not changing the visibility of the offers button from element %s", elementId);
                        }
                    }
                }
            });
        }
    }

    /**
     * Uses the search item's current state. The expand listener passes true explicitly instead.
     */
    private void updateActionBarButtons() {
        updateActionBarButtons(isSearchViewExpanded());
    }

    /**
     * Applies one computed set of visibilities. The pin view is bound to the collection or
     * cleared, and the offers, refresh and share menu items are toggled. Styling then runs again,
     * because newly visible items have views that may not have been styled yet.
     */
    private void setButtonsVisibility(final boolean showOffersButton, boolean showPinIcon, boolean showRefreshButton, boolean showShareButton, final CollectionElement collectionElement, final FilteredCollection filteredCollection) {
        String elId = filteredCollection == null ? "" : filteredCollection.getEntityId();
        DpsLog.v(DpsLogCategory.HUD, "setButtonsVisibility for %s", elId);

        final AppCompatActivity activity = _activity.get();
        if (activity != null && !activity.isDestroyed()) {
            activity.getSupportActionBar().setDisplayShowCustomEnabled(showPinIcon);
        }

        if (showPinIcon) {
            _pinView.setCollection(collectionElement, filteredCollection);
        } else {
            _pinView.setCollection(null, null);
        }

        // Relies on setActionBarMenu having run. If the weak menu is already gone, the menu items
        // are left as they are.
        Menu menu = _actionBarMenu.get();
        if (menu != null) {
            MenuItem offersItem = menu.findItem(R.id.offers_button);
            offersItem.setVisible(showOffersButton);
            if (showOffersButton && filteredCollection != null) {
                // The listener returns false, so after the paywall dialog opens the click is not
                // consumed and normal menu handling still runs.
                offersItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        PaywallDialogFragment.showDialog(activity, filteredCollection);
                        return false;
                    }
                });
            } else {
                offersItem.setOnMenuItemClickListener(null);
            }

            MenuItem refreshButton = menu.findItem(R.id.refresh_button);
            refreshButton.setVisible(showRefreshButton);

            MenuItem socialButton = menu.findItem(R.id.social_share_button);
            socialButton.setVisible(showShareButton);
        }

        customizeActionBarIfNecessary();
    }

    /**
     * The search view is expanded exactly when the focus is a search collection, and collapsed
     * otherwise.
     */
    private void updateSearchView() {
        if (_focusContentElement instanceof Collection && ((Collection) _focusContentElement).isSearch()) {
            setSearchViewVisibility(true);
        } else {
            setSearchViewVisibility(false);
        }
    }

    private boolean isSearchViewExpanded() {
        return _searchItem != null && _searchItem.isActionViewExpanded();
    }

    /**
     * Does nothing before enableSearch has resolved the item. Expanding fills in the focused
     * search collection's keyword without submitting it, and drops input focus from the field.
     */
    private void setSearchViewVisibility(boolean visible) {
        if (_searchItem != null) {
            if (visible) {
                if (!isSearchViewExpanded()) {
                    _searchItem.expandActionView();
                }

                if (_focusContentElement instanceof Collection) {
                    SearchView searchView = (SearchView) _searchItem.getActionView();
                    searchView.setQuery(((Collection) _focusContentElement).getSearchKeyword(), false);
                    searchView.clearFocus();
                }
            } else if (isSearchViewExpanded()) {
                _searchItem.collapseActionView();
            }
        }
    }

    /**
     * Acts only if the expansion took effect, which needs an enabled search item. It shows the
     * HUD, focuses the field and toggles the soft keyboard.
     */
    public void openSearchView() {
        setSearchViewVisibility(true);
        if (isSearchViewExpanded()) {
            show();
            ((DpsSearchView) _searchItem.getActionView()).requestFocus(View.FOCUS_UP, null);
            InputMethodManager imm = (InputMethodManager) _activity.get().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Search is enabled at once for a full publication with search turned on. Otherwise the
     * publication signal is watched, and its handler unregisters itself after the first version
     * change.
     */
    private void enableSearchIfNecessary() {
        Publication currentPub = MainApplication.getPublication().getCurrent();
        if (currentPub != null && !currentPub.isShell() && currentPub.isSearchEnabled()) {
            enableSearch();
        } else {
            MainApplication.getPublication().getChangedSignal().add(_publicationChangedHandler);
        }
    }

    /**
     * Runs once per menu, guarded by a null _searchItem and an existing menu. It wires the search
     * view to the activity's searchable configuration and query listener, then installs the click
     * and expand or collapse behavior and applies styling.
     */
    private void enableSearch() {
        if (_searchItem == null && _actionBarMenu != null) {
            DpsLog.v(DpsLogCategory.HUD, "Enabling search.");
            _searchItem = _actionBarMenu.get().findItem(R.id.search_button);
            _searchItem.setVisible(true);
            final DpsSearchView searchView = (DpsSearchView) _searchItem.getActionView();
            final CollectionActivity activity = _activity.get();

            SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);

            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
            searchView.setOnQueryTextListener(activity);
            searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_ACTION_SEARCH);

            // In preflight the hint is the plain search label. Otherwise the search_hint format
            // string is filled with the application label.
            if (MainApplication.isPreflight()) {
                searchView.setQueryHint(activity.getResources().getString(R.string.menu_search));
            } else {
                searchView.setQueryHint(String.format(activity.getResources().getString(R.string.search_hint), _deviceUtils.getApplicationLabel()));
            }
            // Tapping search widens the view to the full bar and closes drawers. Inside a search
            // collection it also puts back the previous keyword and records it in the search
            // events.
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchView.getLayoutParams().width = ActionBar.LayoutParams.MATCH_PARENT;
                    _drawerLayout.get().closeDrawers();
                    if (_focusContentElement instanceof Collection && ((Collection) _focusContentElement).isSearch()) {
                        final String previousQuery = ((Collection) _focusContentElement).getSearchKeyword();
                        searchView.setQuery(previousQuery, false);
                        _searchEvents.setSearchTerm(previousQuery);
                    }
                }
            });

            // Expanding hides the pin, offers and refresh controls. true is passed explicitly
            // because the item is still being expanded when this callback runs. Styling is posted,
            // so it runs after the expansion has changed the toolbar's children.
            MenuItemCompat.setOnActionExpandListener(_searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    updateActionBarButtons(true);

                    _threadUtils.postOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            customizeActionBarIfNecessary();
                        }
                    }, 0, true);

                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing brings the pin view back. Outside a search collection, the
                    // buttons and visibility are recomputed on the next UI pass.
                    _pinView.setVisibility(View.VISIBLE);
                    if (_focusContentElement instanceof Collection && ((Collection) _focusContentElement).isSearch()) {
                        // Leaving a search goes back to the previous collection.
                        _threadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _activity.get().onBackPressed();
                            }
                        }, 0, true);
                    } else {
                        _threadUtils.postOnUiThread(_updateOffersAndPinningRunnable, 0, true);
                        // In DEFAULT mode over an article, the HUD hides again after the usual
                        // delay once search closes.
                        if (_focusContentElement instanceof Article && _chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT) {
                            hideDelayed();
                        }
                    }

                    return true;
                }
            });

            customizeSearchView(searchView);
            customizeActionBarIfNecessary();
        }
    }

    /**
     * Everything here depends on the search style descriptor. Colors, font and size go to the
     * inner text field, and the primary color tints the search icon, the field's drawables, the
     * hint image and the close and voice buttons. Each view lookup is checked for null before use.
     */
    private void customizeSearchView(SearchView searchView) {
        if (_searchStyleDescriptor != null) {

            if (getSearchPrimaryColorFilter() != null) {
                _searchItem.getIcon().setColorFilter(getSearchPrimaryColorFilter());
            }

            // The search view's inner text view
            EditText searchViewEditText = (EditText) searchView.findViewById(R.id.search_src_text);
            if (searchViewEditText != null) {
                if (_searchStyleDescriptor.fontColorHighlighted != null) {
                    searchViewEditText.setHintTextColor(_searchStyleDescriptor.fontColorHighlighted);
                }
                if (_searchStyleDescriptor.fontColor != null) {
                    searchViewEditText.setTextColor(_searchStyleDescriptor.fontColor);
                }
                if (_searchStyleDescriptor.fontFace != null) {
                    searchViewEditText.setTypeface(_fontUtils.getFontFace(_searchStyleDescriptor.fontFace));
                }
                if (_searchStyleDescriptor.fontSize != null) {
                    searchViewEditText.setTextSize(_searchStyleDescriptor.fontSize);
                }

                if (getSearchPrimaryColorFilter() != null) {

                    Drawable[] compoundDrawables = searchViewEditText.getCompoundDrawables();
                    for (int i = 0; i < compoundDrawables.length; ++i) {
                        final Drawable compoundDrawable = compoundDrawables[i];
                        if (compoundDrawable != null) {
                            compoundDrawables[i].setColorFilter(getSearchPrimaryColorFilter());
                        }
                    }

                    // The hint must be a SpannedString. Only the first ImageSpan overlapping
                    // characters 1 to 2 of it is tinted.
                    SpannedString hint = (SpannedString) searchViewEditText.getHint();
                    ImageSpan[] imageSpans = hint.getSpans(1, 2, ImageSpan.class);
                    if (imageSpans != null && imageSpans.length > 0) {
                        Drawable spanDrawable = imageSpans[0].getDrawable();
                        if (spanDrawable != null) {
                            spanDrawable.setColorFilter(getSearchPrimaryColorFilter());
                        }
                    }
                }
            }

            if (getSearchPrimaryColorFilter() != null) {
                ImageView searchCloseButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
                if (searchCloseButton != null) {
                    searchCloseButton.getDrawable().setColorFilter(getSearchPrimaryColorFilter());
                }
            }

            if (getSearchPrimaryColorFilter() != null) {
                ImageView searchVoiceButton = (ImageView) searchView.findViewById(R.id.search_voice_btn);
                if (searchVoiceButton != null) {
                    searchVoiceButton.getDrawable().setColorFilter(getSearchPrimaryColorFilter());
                }
            }
        }
    }

    /**
     * Recomputes the visibility for the current focus without animation.
     */
    public void resetState() {
        updateHudVisibility(false);
    }

    /**
     * The public hide is gated by hideAllowed, so in DEFAULT mode a hide request over a plain
     * collection is ignored.
     */
    public void hide() {
        if (hideAllowed()) {
            hide(true);
        }
    }

    /**
     * Outside DEFAULT mode, hiding is always allowed. In DEFAULT mode it needs a focused element
     * that is an article or shows a paywall. A visible filtered collection without a paywall gives
     * false, so the HUD stays.
     */
    private boolean hideAllowed() {
        return _chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.DEFAULT || (_focusCollectionElement != null && (_focusContentElement instanceof Article || _focusCollectionElement.isPaywallShown()));
    }

    /**
     * In non-DEFAULT modes the hide always runs. In DEFAULT mode it runs only when the HUD is not
     * already hidden and "ShowBrowseEntityVersion" is off, so with that preference on the DEFAULT
     * HUD never hides. The state is recorded and any pending delayed hide is cancelled even while
     * locked.
     */
    public void hide(boolean animate) {
        if (_chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.DEFAULT || (!_preferencesService.getBoolean("ShowBrowseEntityVersion", false) && _hudState != HudState.HIDDEN)) {
            _hudState = HudState.HIDDEN;
            stopTimer();
            if (_lock == null) {
                _hide(animate);
            }
        }
    }

    /**
     * Slides the app bar up by the action bar height plus the status bar height, which takes it
     * fully off screen. In STATUS_BAR_ONLY mode the visible flags are set, so the status bar stays
     * while the toolbar leaves. Then the search view is synced with the focus.
     */
    private void _hide(boolean animate) {
        DpsLog.v(DpsLogCategory.HUD, "Hiding HUD.");

        AppCompatActivity activity = _activity.get();
        if (activity != null && !activity.isDestroyed()) {
            View toolbar = activity.findViewById(R.id.app_bar_layout);
            if (toolbar != null) {
                float yTranslateDistance = -_deviceUtils.getActionBarHeight(activity) - _deviceUtils.getStatusBarHeight();
                if (animate) {
                    toolbar.animate().translationY(yTranslateDistance).setInterpolator(new AccelerateInterpolator(2)).start();
                } else {
                    toolbar.setTranslationY(yTranslateDistance);
                }
            }
        }

        View decorView = getDecorView();
        if (decorView != null) {
            if (_chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.STATUS_BAR_ONLY) {
                decorView.setSystemUiVisibility(_hudHiddenFlags);
            } else {
                decorView.setSystemUiVisibility(_hudVisibleFlags);
            }
        }

        updateSearchView();
    }

    /**
     * Marks a timer as pending, so _propertyChangedHandler waits until it fires or stopTimer runs,
     * then schedules _hideRunnable after HIDE_DELAY_MILLIS.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void hideDelayed() {
        _timerFinished = false;
        _threadUtils.postOnUiThread(_hideRunnable, HIDE_DELAY_MILLIS, true);
    }

    @SuppressWarnings("UnusedDeclaration")
    @SuppressLint("InlinedApi")
    public void show() {
        if (_hudState != HudState.SHOWN || _chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.DEFAULT) {
            _hudState = HudState.SHOWN;
            stopTimer();
            if (_lock == null) {
                _show();
            }
        }
    }

    /**
     * Slides the app bar back to its resting position. The visible flags clear FULLSCREEN and
     * HIDE_NAVIGATION, so the system bars come back.
     */
    private void _show() {
        DpsLog.v(DpsLogCategory.HUD, "Showing HUD.");

        AppCompatActivity activity = _activity.get();
        if (activity != null && !activity.isDestroyed()) {
            View toolbar = activity.findViewById(R.id.app_bar_layout);
            if (toolbar != null) {
                toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
            }
        }

        View decorView = getDecorView();
        if (decorView != null) {
            decorView.setSystemUiVisibility(_hudVisibleFlags);
        }
    }

    /**
     * Reports the requested state. While locked, it can read false even though the HUD is on
     * screen.
     */
    public boolean isVisible() {
        return _hudState == HudState.SHOWN;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void toggle() {
        if (isVisible()) {
            hide();
        } else {
            show();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void lockShown() {
        if (_lock != HudState.SHOWN && _chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT) {
            _lock = HudState.SHOWN;
            _show();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void unlock() {
        if (_lock != null && _chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT) {
            _lock = null;
            switch (_hudState) {
                case SHOWN:
                    _show();
                    break;
                case HIDDEN:
                    _hide(true);
                    break;
            }
        }
    }

    private View getDecorView() {
        Activity activity = _activity.get();
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    /**
     * A null position yields null instead of throwing.
     */
    private CollectionElement getCollectionElementAtIndex(CollectionScrollPosition pos, int index) {
        return pos != null ? pos.getElementAtViewableIndex(index) : null;
    }

    /**
     * Fires after the delay and marks the timer finished. It hides only if the focused element is
     * ready or shows a paywall. Otherwise the HUD stays, and _propertyChangedHandler hides it when
     * isReady later turns true.
     */
    private final Runnable _hideRunnable = new Runnable() {
        @Override
        public void run() {
            _timerFinished = true;
            CollectionElement ce = _focusCollectionElement;
            if (ce != null && (ce.isReady() || ce.isPaywallShown())) {
                hide();
            }
        }
    };
    /**
     * Shared by every handler that needs a fresh offers and pin state. It must run on the UI
     * thread, because it takes the fast path and then queues the background pass.
     */
    private final Runnable _updateOffersAndPinningRunnable = new Runnable() {
        @Override
        public void run() {
            updateActionBarButtons();
            updateHudVisibility(true);
        }
    };
    /**
     * False while a delayed hide is pending, and also at start. It becomes true when _hideRunnable
     * runs or stopTimer is called, and only then does _propertyChangedHandler act.
     */
    private boolean _timerFinished = false;

    /**
     * Works only in DEFAULT mode, with a focused element and no pending timer. A change to isReady
     * hides the HUD over a ready article while search is closed. A change to isPaywallShown hides
     * the HUD for a paywall, and shows it again over a filtered collection once the paywall is
     * gone.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _propertyChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> data) {
            if (_timerFinished && _focusCollectionElement != null && _chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT) {
                CollectionElement ce = _focusCollectionElement;
                for (PropertyChange<CollectionElement> change : data) {
                    String propName = change.getPropertyName();
                    if ("isReady".equals(propName)) {
                        if (ce.isReady() && _focusContentElement instanceof Article && !isSearchViewExpanded()) {
                            hide();
                        }
                    } else if ("isPaywallShown".equals(propName)) {
                        if (ce.isPaywallShown()) {
                            hide();
                        } else if (_focusContentElement instanceof FilteredCollection) {
                            show();
                        }
                    }
                }
            }
        }
    };

    /**
     * Title changes only re-render the title. Product id changes can alter the offers and
     * entitlement, so the buttons and visibility are recomputed. Both are moved to the UI thread.
     */
    private final Signal.Handler<List<PropertyChange<ContentElement<?>>>> _contentChangedHandler = new Signal.Handler<List<PropertyChange<ContentElement<?>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<ContentElement<?>>> data) {
            for (PropertyChange<ContentElement<?>> change : data) {
                if ("title".equals(change.getPropertyName())) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateTitle();
                        }
                    });
                } else if ("productIds".equals(change.getPropertyName())) {
                    _threadUtils.runOnUiThread(_updateOffersAndPinningRunnable);
                }
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _unversionedRefChangedHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @SuppressWarnings("unchecked")
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> data) {
            for (PropertyChange<UnversionedReference<ContentElement>> change : data) {
                if ("forceAutoUpdate".equals(change.getPropertyName())) {
                    // A forced auto-update switches the buttons branch in updateActionBarButtons,
                    // so the buttons are recomputed.
                    _threadUtils.runOnUiThread(_updateOffersAndPinningRunnable);
                } else if ("currentVersion".equals(change.getPropertyName())) {
                    // The element in focus now shows another version (a shell replaced by the
                    // collection it names, an applied update): the title and buttons follow it.
                    setFocusElement(_focusCollectionElement);
                }
            }
        }
    };

    /**
     * Waits for the publication's first version change and then enables search if the publication
     * now allows it.
     */
    private final Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>> _publicationChangedHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<Publication>>> data) {
            for (PropertyChange<UnversionedReference<Publication>> change : data) {
                if ("currentVersion".equals(change.getPropertyName())) {
                    Publication currentPub = MainApplication.getPublication().getCurrent();
                    if (!currentPub.isShell() && currentPub.isSearchEnabled()) {
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableSearch();
                            }
                        });
                    }
                    // Removed on the first version change even when search stays off, so the
                    // handler acts only once.
                    MainApplication.getPublication().getChangedSignal().remove(_publicationChangedHandler);
                }
            }
        }
    };

    /**
     * Scroll changes move the focus and drive HUD visibility and referral metrics. A changed left
     * index takes priority over a changed right index when picking the element that decides the
     * HUD; if neither changed, visibility is left alone. For example, left 3 to 4 makes index 4
     * decide it.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> data) {
            if ("scrollPosition".equals(data.getPropertyName())) {
                CollectionScrollPosition oldPos = (CollectionScrollPosition) data.getOldValue();
                CollectionScrollPosition newPos = (CollectionScrollPosition) data.getNewValue();
                setFocusElement(newPos.getFocusElement());

                // Get the element index to base the work below on; the element itself is only resolved when needed.
                Integer immediateIndex = null;
                int NewViewerIndex = newPos.getLeftIndex();
                int NewViewerCenterIndex = newPos.getFocusIndex();
                int NewViewerRightIndex = newPos.getRightIndex();
                int OldViewerIndex = oldPos.getLeftIndex();
                int OldViewerCenterIndex = oldPos.getFocusIndex();
                int OldViewerRightIndex = oldPos.getRightIndex();

                if (OldViewerIndex != NewViewerIndex) {
                    immediateIndex = NewViewerIndex;
                } else if (OldViewerRightIndex != NewViewerRightIndex) {
                    immediateIndex = NewViewerRightIndex;
                }
                // Start logic for showing/hiding HUD
                if (immediateIndex != null) {
                    if (_chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT) {

                        CollectionElement ce = getCollectionElementAtIndex(newPos, immediateIndex);

                        if (ce == null) {
                            DpsLog.w(DpsLogCategory.HUD, "collectionElement is null in _collectionScrollPositionChangeHandler");
                            // This return also skips the referral-metrics step below.
                            return;
                        }
                        ContentElement ci = ce.getContentElement();

                        // hide when the paywall is shown
                        if ((ce != null) && ce.isPaywallShown()) {
                            // A paywall or an article starts the delayed hide, so it reaches
                            // _hideRunnable's readiness check. A filtered collection shows the HUD
                            // immediately.
                            hideDelayed();
                        }
                        // show when focus is the filtered collection
                        else if (ci instanceof FilteredCollection) {
                            show();
                        }
                        // hide when focus is an article
                        else if (ci instanceof Article) {
                            hideDelayed();
                        }
                    }
                }

                // start logic to set referral metrics
                if (OldViewerCenterIndex != NewViewerCenterIndex) {
                    // We've scrolled away to another content element. Set the GestureType and the referral.
                    CollectionElement oldCenterElement = getCollectionElementAtIndex(oldPos, OldViewerCenterIndex);
                    // The signal's origin is cast to a ScrollDescriptor. Scrolls started by the
                    // collection view count as swipes and those started by navigation count as
                    // navigate-to; other callers record no metric.
                    NavigationController.ScrollDescriptor scrollDescriptor = (NavigationController.ScrollDescriptor) data.getOrigin();
                    if (scrollDescriptor.caller instanceof CollectionViewController) {
                        _referralMetrics.setMetrics(oldCenterElement, ReferralMetrics.GestureType.SWIPE);
                    } else if (scrollDescriptor.caller instanceof NavigationController) {
                        _referralMetrics.setMetrics(oldCenterElement, ReferralMetrics.GestureType.NAVTO);
                    }
                }
            }
        }
    };

    /**
     * Set when a background offer refresh failed, and cleared at the start of each background
     * pass.
     */
    private final AtomicBoolean _needsOffersRefreshOnReconnect = new AtomicBoolean(false);
    /**
     * Fires on a change from disconnected or unknown to connected or unknown. getAndSet consumes
     * the flag atomically, so one failure causes one retry even if several connectivity events
     * arrive.
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data) {
            NetworkInfo oldInfo = (NetworkInfo) data.getOldValue();
            NetworkInfo newInfo = (NetworkInfo) data.getNewValue();
            if ((oldInfo == null || !oldInfo.isConnected()) && (newInfo == null || newInfo.isConnected())) {
                if (_needsOffersRefreshOnReconnect.getAndSet(false)) {
                    // a previous refresh attempt failed, so try refreshing now.
                    _threadUtils.runOnUiThread(_updateOffersAndPinningRunnable);
                }
            }
        }
    };

    /**
     * data lists changed product ids. The buttons are recomputed only if at least one id is among
     * the focus content's own product ids.
     */
    private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
        @Override
        public void onDispatch(List<String> data) {
            ContentElement contentElement = _focusContentElement;
            if (contentElement != null && !Collections.disjoint(data, contentElement.getProductIds())) {
                _threadUtils.runOnUiThread(_updateOffersAndPinningRunnable);
            }
        }
    };

    /**
     * Only signing in triggers a recompute; a change to signed-out is ignored here.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> change : data) {
                if (change.getPropertyName().equals("isSignedIn") && _authenticationModel.isSignedIn()) {
                    _threadUtils.runOnUiThread(_updateOffersAndPinningRunnable);
                }
            }
        }
    };

    /**
     * Cancels a pending delayed hide and marks the timer finished, which lets
     * _propertyChangedHandler act on later changes.
     */
    private void stopTimer() {
        _threadUtils.removeUiThreadRunnable(_hideRunnable);
        _timerFinished = true;
    }

    /**
     * Removes the handlers from the constructor, setCollectionContext and setFocusContent. The
     * content handler is removed through the focused element's content element.
     */
    public void onDestroy() {
        _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);

        if (_context != null) {
            // Properly clean up handlers from leftover collection-related signals
            _context.getScrollPositionManager().getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
        }
        if (_focusCollectionElement != null) {
            _focusCollectionElement.getChangedSignal().remove(_propertyChangedHandler);
            ((ContentElement) _focusCollectionElement.getContentElement()).getChangedSignal().remove(_contentChangedHandler);
            if (!_focusCollectionElement.isVersioned()) {
                _focusCollectionElement.getUnversionedReference().getChangedSignal().remove(_unversionedRefChangedHandler);
            }
        }

        _deviceUtils.getAccessibilityManager().removeTouchExplorationStateChangeListener(_touchExplorationStateChangeListener);
        _deviceUtils.getAccessibilityManager().removeAccessibilityStateChangeListener(_accessibilityStateChangeListener);
    }

    /**
     * Blocks the calling thread and is called only from background passes. When the cached
     * entitlement is false, it refreshes entitlements and checks again. A failed refresh keeps the
     * false result.
     */
    private boolean isCollectionEntitled(Collection collection) {
        boolean isEntitled = collection.isEntitled(!_networkUtils.isOnline());
        if (!isEntitled) {
            Operation entitlementOp = collection.refreshEntitlements();
            try {
                entitlementOp.waitForCompletion();
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.HUD, e);
            }
            if (entitlementOp.getState() == OperationState.FAILED) {
                DpsLog.e(DpsLogCategory.HUD, "Failed to refresh entitlement for %s", collection.getId());
            } else {
                isEntitled = collection.isEntitled(!_networkUtils.isOnline());
            }
        }

        return isEntitled;
    }

    /**
     * Serves both as the requested HUD state and as the lock value; the shown code sets _lock only
     * to SHOWN or null.
     */
    public enum HudState {
        HIDDEN,
        SHOWN
    }

    /**
     * Null until the first DEFAULT-mode visibility pass installs it, which also marks that the
     * layout flags were set.
     */
    private View.OnSystemUiVisibilityChangeListener _defaultStatusBarVisibilityChangeListener = null;
    /**
     * Both accessibility listeners recompute buttons, because the refresh item follows the
     * TalkBack state. They wait until a menu exists.
     */
    private AccessibilityManager.AccessibilityStateChangeListener _accessibilityStateChangeListener = new AccessibilityManager.AccessibilityStateChangeListener() {
        @Override
        public void onAccessibilityStateChanged(boolean enabled) {
            if (_actionBarMenu != null) {
                updateActionBarButtons();
            }
        }
    };

    private AccessibilityManager.TouchExplorationStateChangeListener _touchExplorationStateChangeListener = new AccessibilityManager.TouchExplorationStateChangeListener() {
        @Override
        public void onTouchExplorationStateChanged(boolean enabled) {
            if (_actionBarMenu != null) {
                updateActionBarButtons();
            }
        }
    };

    /**
     * Both flag sets lay the content out behind the system bars, with sticky immersive behavior.
     * The hidden set also hides the status and navigation bars. The system UI listener reads the
     * FULLSCREEN bit to tell the two apart.
     */
    private int _hudVisibleFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    private int _hudHiddenFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    /**
     * The HUD starts as shown, and a null lock means show and hide take effect immediately.
     */
    private HudState _hudState = HudState.SHOWN;
    private HudState _lock = null;
}
