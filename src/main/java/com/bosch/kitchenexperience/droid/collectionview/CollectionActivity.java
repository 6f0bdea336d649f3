/*
 * Hosts the collection view: it builds the drawer layout, toolbar, HUD controller and drawer
 * toggle, and keeps the current CollectionFragment in _fragment. navigateTo replaces that fragment
 * through back-stack transactions, and onBackPressed re-reads it by the shared tag "fragment_tag".
 * Navigation requests from intents are parked in the static _navToUri and handled once a
 * CollectionContext has been set and the activity is not stopped, in setCollectionContext,
 * onResume or navigateTo. Orientation and window size are recorded at creation. shouldRecreate
 * latches when they no longer match, and the guarded recreate override then rebuilds the activity
 * at most once per instance.
 */
package com.bosch.kitchenexperience.droid.collectionview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker;
import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.analytics.SearchEvents;
import com.bosch.kitchenexperience.droid.analytics.metrics.ReferralMetrics;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.auth.NativeAuthenticationFragment;
import com.bosch.kitchenexperience.droid.auth.WebViewAuthenticationFragment;
import com.bosch.kitchenexperience.droid.browseview.view.ImageCardView;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.chrome.ChromeStyleDescriptor;
import com.bosch.kitchenexperience.droid.chrome.ChromeViewType;
import com.bosch.kitchenexperience.droid.collectionview.controller.CollectionScrollPositionManager;
import com.bosch.kitchenexperience.droid.collectionview.controller.CollectionViewUtils;
import com.bosch.kitchenexperience.droid.collectionview.controller.HudViewController;
import com.bosch.kitchenexperience.droid.collectionview.controller.LoadAt;
import com.bosch.kitchenexperience.droid.collectionview.controller.NavigationController;
import com.bosch.kitchenexperience.droid.collectionview.controller.ViewControllerFactory;
import com.bosch.kitchenexperience.droid.collectionview.drawer.DrawerMenuItem;
import com.bosch.kitchenexperience.droid.collectionview.drawer.DrawerView;
import com.bosch.kitchenexperience.droid.collectionview.gesture.DpsGestureDetector;
import com.bosch.kitchenexperience.droid.collectionview.gesture.DpsGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.paywall.PaywallDialogFragment;
import com.bosch.kitchenexperience.droid.collectionview.view.CollectionDrawerLayout;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.content.RendererFactory;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.image.BitmapFactory;
import com.bosch.kitchenexperience.droid.library.settings.SettingsActivity;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.CollectionScrollPosition;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.enums.Orientation;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.preflight.MasterAccount;
import com.bosch.kitchenexperience.droid.placeholder.TestActivity;
import com.bosch.kitchenexperience.droid.preflightview.PreflightModel;
import com.bosch.kitchenexperience.droid.preflightview.PreflightNavigator;
import com.bosch.kitchenexperience.droid.push.DpsGcmListenerService;
import com.bosch.kitchenexperience.droid.push.PushService;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.bosch.kitchenexperience.droid.socialshare.SocialShareService;
import com.bosch.kitchenexperience.droid.transition.SimpleTransitionListener;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;
import com.bosch.kitchenexperience.droid.utils.GenerateCoverageReport;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.PerformanceLogger;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.inject.Inject;

import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.ACTIVITY;
import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.CHROME_CUSTOMIZATION;
import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.DRAWER;
import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.NAVIGATION_CONTROLLER;

/**
 * Implements the SearchView query listener only to clear the remembered search query while the
 * user edits. The search itself is handled in onNewIntent.
 */
public class CollectionActivity extends DpsActivity implements SearchView.OnQueryTextListener
{
	/**
	 * These stay null when onCreate returns early (not task root, or wrong orientation), which is
	 * why later methods check them before use.
	 */
	private ActionBarDrawerToggle _drawerToggle = null;
	private CollectionDrawerLayout _drawerLayout = null;
	protected DrawerView _drawerView = null;

	/**
	 * The injected fields are filled in the constructor, before onCreate. They are package-private
	 * so the inject adapter in this package can assign them.
	 */
	@Inject
	BitmapFactory _bitmapFactory;
	@Inject
	SocialShareService _socialShareService;
	@Inject
	ViewControllerFactory _controllerFactory;
	@Inject
	RendererFactory _rendererFactory;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	DpsGestureDetector _gestureDetector;
	@Inject
	DpsGestureListener _gestureListener;
	@Inject
	ViewFactory _viewFactory;
	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	SettingsService _settingsService;
	@Inject
	PreferencesService _preferencesService;
	@Inject
	ReferralMetrics _referralMetrics;
	@Inject
	CollectionViewUtils _collectionViewUtils;
	@Inject
	ThreadUtils _threadUtils;
	@Inject
	AuthenticationModel _authenticationModel;
	@Inject
	PreflightModel _preflightModel;
	@Inject
	AnalyticsTracker _analyticsTracker;
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	PushService _pushService;
	@Inject
	SearchEvents _searchEvents;
	@Inject
	CollectionEvents _collectionEvents;
	@Inject
	ChromeCustomization _chromeCustomization;

	/**
	 * The fragment currently shown. navigateTo replaces it, and after back presses it is re-read
	 * by the "fragment_tag" tag. It is null when onCreate returned early and after
	 * resetAndRecreateActivity.
	 */
	private CollectionFragment _fragment = null;
	private HudViewController _hudController;
	/**
	 * Set in onDown when that touch hid the HUD, so the single tap confirmed for the same touch
	 * does not toggle the HUD back on.
	 */
	private boolean _hudAlreadyHidden = false;
	/**
	 * Changes only below Lollipop, as does _actionMode.
	 */
	private boolean _isSupportActionModeActive = false;
	private boolean _isDrawerDisabled = false;
	private ActionMode _actionMode = null;
	/**
	 * Cached result of the app orientation check. null means it has not been computed yet. It is
	 * computed once per instance, and a recreated activity starts again with null.
	 */
	private Boolean _activityInWrongOrientation = null;
	/**
	 * Dimension and orientation captured in onCreate. They are the baseline for the multi-window
	 * size check and the device orientation check.
	 */
	private Dimension _activityDimension = null;
	private Orientation _activityOrientation = null;
	/**
	 * Latched to true by shouldRecreate and reset only in onConfigurationChanged. The recreate
	 * override does nothing while it is false.
	 */
	private boolean _shouldRecreate = false;
	/**
	 * Ensures super.recreate runs at most once per instance, even when an immediate recreate and a
	 * delayed one are both requested.
	 */
	private boolean _calledRecreate = false;
	/**
	 * Last search query that was acted on, used to ignore repeated identical ACTION_SEARCH
	 * intents. onQueryTextChange clears it.
	 */
	private String _lastSubmittedSearchQuery = null;
	/**
	 * Drawer state waiting to be applied. It comes from the restored bundle or is captured on save
	 * while the drawer is open. It is handed to the drawer view once and then set to null.
	 */
	private Parcelable _drawerSavedState = null;
	/**
	 * The bundle received in onCreate. onSaveInstanceState copies it forward when no fragment
	 * exists, so state survives an instance that skipped setup.
	 */
	private Bundle _savedInstanceState = null;

	/** pending navigation URI, set to null once it has been handled */
	private static Uri _navToUri = null;
	/**
	 * Set only through setCollectionContext. While it is null, navigation URIs stay pending in
	 * _navToUri.
	 */
	private CollectionContext _collectionContext;

	/**
	 * Injection runs here, in the constructor, so every injected service is available when
	 * onCreate starts.
	 */
	public CollectionActivity()
	{
		MainApplication.getApplication().getApplicationGraph().inject(this);
		DpsLog.d(ACTIVITY, "CollectionActivity@%x init", hashCode());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Android requires window features to be requested before content is added, so this call
		// comes before super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			if (savedInstanceState.getBoolean("warmLaunch", false))
			{
				// warm launch after a recreate: let the scroll position manager know
				CollectionScrollPositionManager.IS_ROTATING = true;
			}
			// keep the saved state so it can be passed on if no fragment gets created
			_savedInstanceState = savedInstanceState;
			// Read here, but applied only when the drawer view and a collection context both
			// exist, here or later in setCollectionContext.
			_drawerSavedState = savedInstanceState.getParcelable("drawer_state");
		}

		// initStyles is called before customizeChrome and shouldHideDrawer, which both read from
		// the same customization object.
		_chromeCustomization.initStyles();

		customizeChrome();

		_isDrawerDisabled = _chromeCustomization.shouldHideDrawer();

		// finish this activity if it isn't the task root and was launched from the launcher or to finish
		if (!isTaskRoot())
		{
			// Returning here skips all view setup, so the drawer fields, _fragment and
			// _hudController stay null. The "dps.action.finish" intent is the one navigateTo(Uri)
			// starts while this activity is stopped.
			Intent intent = getIntent();
			String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction))
			{
				DpsLog.w(ACTIVITY, "Main activity is not the task root. Finishing.");
				finish();
				return;
			}
			else if ("dps.action.finish".equals(intentAction))
			{
				DpsLog.d(ACTIVITY, "Started activity with ACTION_FINISH. Finishing activity.");
				finish();
				return;
			}
		}

		// Baselines for later comparisons. For example, a window that is 1080x1920 here and later
		// resized to 1080x960 in multi-window counts as changed.
		_activityDimension = _deviceUtils.getUsableScreenDimensions(this);
		_activityOrientation = _deviceUtils.getCurrentOrientation();

		// The first call also runs the app orientation check through DeviceUtils.setOrientation
		// and caches its result for the rest of this instance.
		if (activityInWrongOrientation())
		{
			// If recreated in the wrong orientation, do not do anything.
			// The activity will be recreated in onStart event.
			DpsLog.d(ACTIVITY, "Not creating activity due to being in the wrong orientation");
		}
		else
		{
			if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer())
			{
				checkAndRevokePreflightAccess();
			}

			// Resets the detector before the new layout is built. onTouchEvent passes touches to
			// this same detector.
			_gestureDetector.reset();
			_drawerLayout = _viewFactory.createCollectionDrawerLayout(this);
			setContentView(_drawerLayout);

			Toolbar toolbar = (Toolbar)_drawerLayout.findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);

			// The HUD controller is created after the support action bar is set, and it is then
			// given the drawer layout so it can track drawer state.
			_hudController = _controllerFactory.createHudViewController(this);

			// Allow music volume control buttons to ALWAYS control music volume
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			// Keep the hudController uptodate with any changes to the CollectionDrawerLayout state
			_hudController.setCollectionDrawerLayout(_drawerLayout);

			_drawerToggle =
					new ActionBarDrawerToggle(this,
							_drawerLayout, R.string.openDrawer, R.string.closeDrawer)
							{
								@Override
								public void onDrawerSlide(View drawerView, float slideOffset)
								{
									super.onDrawerSlide(drawerView, slideOffset);
									// Any visible part of the drawer pins the HUD. For example, an
									// offset of 0.3 locks it shown, and a return to 0 unlocks it.
									if (slideOffset > 0)
									{
										_hudController.lockShown();
									}
									else
									{
										_hudController.unlock();
									}
								}

								@Override
								public void onDrawerOpened(View drawerView)
								{
									super.onDrawerOpened(drawerView);

									_hudController.lockShown();

									// Hides the soft keyboard when the drawer opens, if a view has
									// focus.
									InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									if (imm != null && getCurrentFocus() != null)
									{
										imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
									}
								}

								@Override
								public void onDrawerClosed(View drawerView)
								{
									super.onDrawerClosed(drawerView);
									_hudController.unlock();
								}
							};

			// Set the drawer toggle as the DrawerListener
			_drawerLayout.setDrawerListener(_drawerToggle);
			// When the chrome hides the drawer, the hamburger indicator is off from the start.
			// updateDrawerToggle then only switches the Up arrow.
			_drawerToggle.setDrawerIndicatorEnabled(!_isDrawerDisabled);

			// catch navigation intents
			if (getIntent() != null && "dps.action.NAVTO".equals(getIntent().getAction()))
			{
				// The data of a NAVTO action is taken first. A navTo value found by
				// CollectionViewUtils is checked afterwards and replaces it when both are present.
				_navToUri = getIntent().getData();
			}
			String navTo = _collectionViewUtils.getNavToFromIntent(getIntent());
			if (navTo != null)
			{
				_navToUri = Uri.parse(navTo);
			}

			// Created with the same "fragment_tag" tag that onSaveInstanceState uses to store the
			// fragment and onBackPressed uses to look it up.
			_fragment = _viewFactory.createCollectionFragment(this, savedInstanceState, "fragment_tag");
			DpsLog.v(ACTIVITY, "CollectionActivity(%x) created _fragment %x", hashCode(), (_fragment != null) ? _fragment.hashCode() : 0);

			// Syncs the indicator with the drawer's current open or closed state after the layout
			// and toggle are set up.
			_drawerToggle.syncState();

			_drawerView = (DrawerView)findViewById(R.id.drawer_list_container);
			if (_drawerView != null)
			{
				_drawerView.init();
				// A context and saved drawer state are applied here only if a context was already
				// set. Otherwise setCollectionContext applies them when the context arrives.
				if (_collectionContext != null)
				{
					_drawerView.setCollectionContext(_collectionContext);
					if (_drawerSavedState != null)
					{
						_drawerView.setDrawerState(_drawerSavedState);
						_drawerSavedState = null;
					}
				}
			}
			_previewModeLabel = (TextView) findViewById(R.id.menu_preview_label);
			if (_previewModeLabel != null)
			{
				// The preview label is shown only for preview settings outside preflight. In every
				// other case it is removed from layout with GONE.
				if (_settingsService.isPreview() && !MainApplication.isPreflight())
				{
					// adds margins to preview label before displaying
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)_previewModeLabel.getLayoutParams();
					mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
					// sets visibility to show in Collection
					_previewModeLabel.setVisibility(View.VISIBLE);
				}
				else
				{
					_previewModeLabel.setVisibility(View.GONE);
				}
			}

			_preflightMyProjectsButton = findViewById(R.id.back_to_my_projects);
			if (_preflightMyProjectsButton != null)
			{
				// In preflight, the button clears the stored preflight orientation and publication
				// before opening the drawer activity. onBackPressed does the same at the root of
				// the back stack.
				if (MainApplication.isPreflight())
				{
					// add margins to the button before displaying
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)_preflightMyProjectsButton.getLayoutParams();
					mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
					_preflightMyProjectsButton.setVisibility(View.VISIBLE);
					_preflightMyProjectsButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							_preferencesService.setString("PreflightOrientation", null);
							_preferencesService.setString("PreflightPublication", null);
							PreflightNavigator.goToDrawerActivity(CollectionActivity.this);
						}
					});
				}
				else
				{
					_preflightMyProjectsButton.setVisibility(View.GONE);
				}
			}

			// Receives the share chooser's callback. It only acts on intents addressed to this
			// app's package, and it reports the chosen component together with the element
			// currently in focus.
			_socialShareReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					if (intent.getPackage().equals(MainApplication.getAppContext().getPackageName()))
					{
						ComponentName componentName =
								(ComponentName)intent.getExtras().getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);
						CollectionElement collectionElement = getCollectionElementInFocus();
						_socialShareService.sendAnalytics(componentName, collectionElement);
					}
				}
			};
			// The random id makes the filter action unique to this instance, so each activity's
			// receiver only sees its own share results. The id is also passed into the share
			// intent in actionSocialShare.
			_socialShareReceiverId = UUID.randomUUID().toString();
			// Registered on the application context, and unregistered on that same context in
			// onDestroy.
			getApplicationContext().registerReceiver(_socialShareReceiver, new IntentFilter("social.analytics." + _socialShareReceiverId));
		}
	}


	/**
	 * Customizes the chrome for the Activity
	 */
	private void customizeChrome()
	{
		// assign the background for the activity according to the chrome customization
		ChromeStyleDescriptor baseStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.ARTICLE);
		// Uses the ARTICLE style's background color for the window background when it is defined,
		// and otherwise leaves the theme background unchanged.
		if (baseStyleDescriptor != null && baseStyleDescriptor.backgroundColor != null)
		{
			ColorDrawable colorDrawable = new ColorDrawable(baseStyleDescriptor.backgroundColor);
			getWindow().setBackgroundDrawable(colorDrawable);
		}

		ChromeStyleDescriptor statusBarStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
		if (statusBarStyleDescriptor != null && statusBarStyleDescriptor.backgroundColor != null)
		{
			Window window = getWindow();
			// The flag lets the window draw the status bar background. The color itself can only
			// be set from Lollipop on.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			{
				window.setStatusBarColor(statusBarStyleDescriptor.backgroundColor);
			}
		}
	}

	/**
	 * True only when the launching intent has a "phonegapServer" extra. Preflight access checks
	 * are skipped in that case.
	 */
	private boolean isPreviewFromPhoneGapServer()
	{
		Bundle extras = getIntent().getExtras();
		return (extras != null && extras.containsKey("phonegapServer"));
	}

	/**
	 * Looks up the current publication's name and asks the preflight model whether viewing it is
	 * still permitted. The revoke prompt is posted through runOnUiThread, because this method is
	 * also called from the account-list signal handler.
	 */
	private void checkAndRevokePreflightAccess()
	{
		String publicationId = MainApplication.getPublication().getCurrent().getName();
		if (!_preflightModel.isPublicationViewPermitted(publicationId))
		{
			// The user has been removed from this publication. Revoke the user's access to this publication.
			_threadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					_preflightModel.showRevokeAccessPrompt(CollectionActivity.this);
				}
			});
		}
	}

	/**
	 * Subscribed in onStart and unsubscribed in onStop, so access is rechecked only while the
	 * activity is started.
	 */
	private final Signal.Handler<List<MasterAccount>> _accountListRefreshedHandler =
			new Signal.Handler<List<MasterAccount>>()
			{
				@Override
				public void onDispatch(List<MasterAccount> data)
				{
					// recheck whether viewing this publication is still permitted
					checkAndRevokePreflightAccess();
				}
			};

	/**
	 * Finishes the action mode when the focused element of the collection changes.
	 */
	private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler =
			new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>()
			{
				@Override
				public void onDispatch(PropertyChange<CollectionScrollPositionManager> change)
				{
					// Reacts only to "scrollPosition" changes, and only when the focused index
					// actually moves. For example, 3 to 4 finishes the action mode, while 3 to 3
					// (scrolling inside the same element) keeps it.
					if ("scrollPosition".equals(change.getPropertyName()))
					{
						int newFocusIndex = ((CollectionScrollPosition)change.getNewValue()).getFocusIndex();
						int oldFocusIndex = ((CollectionScrollPosition)change.getOldValue()).getFocusIndex();

						if (newFocusIndex != oldFocusIndex && _actionMode != null)
						{
							_actionMode.finish();
						}
					}
				}
			};

	/**
	 * With the drawer disabled, only the Up arrow is switched: it is shown for a non-top-level
	 * element and hidden otherwise. With the drawer enabled, the indicator is shown for top-level
	 * elements and hidden for nested ones. For a null element, the indicator depends only on
	 * whether the fragment back stack is empty.
	 */
	public void updateDrawerToggle(CollectionElement collectionElement)
	{
		if (_drawerToggle != null)
		{
			if (_isDrawerDisabled)
			{
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null)
				{
					if (collectionElement != null && !collectionElement.isTopLevelCollection())
					{
						actionBar.setDisplayHomeAsUpEnabled(true);
					}
					else
					{
						actionBar.setDisplayHomeAsUpEnabled(false);
					}
				}
			}
			else
			{
				if (collectionElement == null)
				{
					// For example, with no element and two back-stack entries the indicator is
					// hidden, and with zero entries it is shown.
					_drawerToggle.setDrawerIndicatorEnabled(getSupportFragmentManager().getBackStackEntryCount() == 0);
				}
				else
				{
					if (collectionElement.isTopLevelCollection())
					{
						_drawerToggle.setDrawerIndicatorEnabled(true);
					}
					else
					{
						_drawerToggle.setDrawerIndicatorEnabled(false);
					}
				}
			}
		}
	}

	/**
	 * The "warmLaunch" flag makes the next onCreate mark CollectionScrollPositionManager as
	 * rotating.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("warmLaunch", true);
		if (_fragment != null)
		{
			getSupportFragmentManager().putFragment(outState, "fragment_tag", _fragment);
			// Drawer state is captured only when the drawer is open and no earlier state is still
			// pending, so unapplied restored state is passed on as it is.
			if (_drawerSavedState == null && _drawerLayout != null && _drawerView != null && _drawerLayout.isDrawerOpen(Gravity.LEFT))
			{
				DpsLog.v(DRAWER, "onSaveInstanceState %x drawerIsOpen", hashCode());
				_drawerSavedState = _drawerView.getDrawerState();
			}
			if (_drawerSavedState != null)
			{
				outState.putParcelable("drawer_state", _drawerSavedState);
			}
		}
		else
		{
			// With no fragment, this instance skipped setup, for example because it was created in
			// the wrong orientation. Its original bundle is copied forward so the next instance
			// still gets the fragment and drawer state.
			if (_savedInstanceState != null)
			{
				outState.putAll(_savedInstanceState);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Reopens the drawer only when saved drawer state is pending and the layout and toggle
		// were built. Calling onDrawerOpened directly applies the HUD lock and keyboard hiding
		// right away.
		if (_drawerSavedState != null && _drawerLayout != null && _drawerToggle != null)
		{
			DpsLog.v(DRAWER, "onRestoreInstanceState %x openDrawer", hashCode());
			_drawerLayout.openDrawer(Gravity.LEFT);
			_drawerToggle.onDrawerOpened(_drawerLayout.findViewById(R.id.drawer));
		}
		else
		{
			DpsLog.v(DRAWER, "onRestoreInstanceState %x NOT OPEN", hashCode());
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// If recreation is due, the rest of onStart is skipped. The recreate is posted with a 1000
		// ms delay for user-driven orientation and 1 ms otherwise.
		if (shouldRecreate())
		{
			recreateActivity(isDualOrientation() ? 1000 : 1);
		}
		else
		{
			// Shows the analytics opt-in prompt when one is required. Otherwise the tracker's
			// privacy status is set with null.
			if (_analyticsTracker.isOptInDialogRequired())
			{
				_analyticsTracker.showEnableUsageTrackerPrompt(this);
			}
			else
			{
				_analyticsTracker.setPrivacyStatus(null);
			}

			// Update the push notification preference.
			_pushService.setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));

			// sets up the gesture listener for the hud
			_gestureListener.setRoot(getWindow().getDecorView());

			// HUD gestures are installed only for DEFAULT HUD visibility, which matches the only
			// case in which toggleHud acts.
			if (_chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT)
			{
				// listen for gestures and hides the HUD when gestures are detected and shows the HUD when it's not visible
				_gestureListener.setExternalOnGestureListener(new OnGestureListener.SimpleOnGestureListener()
				{
					@Override
					public boolean onDown(MotionEvent e)
					{
						// Trace: a tap while the HUD is visible hides it in onDown and sets the
						// flag, so onSingleTapConfirmed returns false and the HUD stays hidden. A
						// tap while the HUD is hidden leaves the flag false, so the single tap
						// toggles the HUD on.
						_hudAlreadyHidden = false;
						// checks if the hud is visible
						if (_hudController != null && _hudController.isVisible())
						{
							// hides it
							_hudController.hide();
							_hudAlreadyHidden = true;
							return true;
						}
						return false;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e)
					{
						// A confirmed single tap also dismisses the soft keyboard and clears focus
						// from the focused view.
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						if (imm != null && getCurrentFocus() != null)
						{
							imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
							getCurrentFocus().clearFocus();
						}

						if (_hudController != null && !_hudAlreadyHidden)
						{
							toggleHud();
							return true;
						}
						return false;
					}
				});
			}

			// Paired with the removal in onStop. onStop removes the handler whenever preflight is
			// on, even when the phonegap check skipped adding it.
			if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer())
			{
				_preflightModel.getAccountListRefreshedSignal().add(_accountListRefreshedHandler);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Rechecks preflight access on every resume, as well as when the account list refreshes.
		if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer())
		{
			checkAndRevokePreflightAccess();
		}

		// A URI parked while no context existed, or while the activity was stopped, is handled
		// here once and then cleared.
		if (_navToUri != null && _collectionContext != null)
		{
			_collectionContext.getNavigationController().handleNavToUri(_navToUri);
			_navToUri = null;
		}

		if (_hudController != null)
		{
			// Resets the HUD state on each resume, when the HUD controller was created.
			_hudController.resetState();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (MainApplication.isPreflight())
		{
			_preflightModel.getAccountListRefreshedSignal().remove(_accountListRefreshedHandler);
		}
	}

	/**
	 * Each handled item closes the drawer afterwards. An unknown type returns early and leaves the
	 * drawer open. Navigation to a collection element is posted with a 155 ms delay instead of
	 * running inline.
	 */
	public void onDrawerItemSelected(final DrawerMenuItem item)
	{
		switch(item.type)
		{
			case COLLECTION_ELEMENT:
				final CollectionElement navTo =(CollectionElement)item.extra;
				_threadUtils.postOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						navigateToTlcElement(navTo);
					}
				}, 155, false);
				break;

			case SIGN_IN:
				// The sign-in item works as a toggle: a signed-in user is signed out, and
				// otherwise a login dialog is shown.
				if (_authenticationModel.isSignedIn())
				{
					// Log off user
					_authenticationModel.signOut();
				}
				else
				{
					// The web view login is shown only when online. Offline, an alert is shown
					// instead. The native login dialog has no network check here.
					if (_authenticationModel.isAuthenticationUsingWebView())
					{
						// web authentication needs a network connection
						if (_networkUtils.isOnline())
						{
							WebViewAuthenticationFragment.showAuthenticationDialog(this);
						}
						else
						{
							new AlertDialog.Builder(this)
									.setMessage(R.string.authenticationNoNetwork)
									.setPositiveButton(R.string.alert_ok, null)
									.create().show();
						}
					}
					else
					{
						NativeAuthenticationFragment.showAuthenticationDialog(this);
					}
				}
				break;

			case SETTINGS:
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				break;

			case TEST_ACTIVITY:
				Intent dummyIntent = new Intent(MainApplication.getCurrentActivity(), TestActivity.class);
				startActivity(dummyIntent);
				break;

			default:
				return;
		}
		_drawerLayout.closeDrawer(Gravity.LEFT);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Every activity-level touch goes to the shared gesture detector, and its result decides
		// whether the event counts as consumed.
		return _gestureDetector.onTouchEvent(ev);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Renderer and bitmap resources are released only when the activity is really finishing,
		// not when it is destroyed to be recreated.
		if (isFinishing())
		{
			_rendererFactory.logResourceInformation();
			_bitmapFactory.releaseResources();
		}
		// The null checks cover instances whose onCreate returned before setup.
		if (_hudController != null)
		{
			_hudController.onDestroy();
		}

		if (_socialShareReceiver != null)
		{
			getApplicationContext().unregisterReceiver(_socialShareReceiver);
		}

		if (_drawerView != null)
		{
			_drawerView.getDrawerAdapter().onDestroy();
		}

		// Dismisses the usage-tracking opt-in prompt if it is still showing as the activity is
		// destroyed.
		_analyticsTracker.dismissEnableUsageTrackerPrompt();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean inited = false;
		DpsLog.d(ACTIVITY, "%s@%x - onCreateOptionsMenu()", getClass().getSimpleName(), hashCode());

		// Returning false while in the wrong orientation means no menu is shown for an instance
		// about to be recreated. That instance may also lack a HUD controller.
		if (!activityInWrongOrientation()) {
			// Inflate the menu; this adds items to the action bar if it is present.
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.activity_article, menu);
			_menu = menu;
			_hudController.setActionBarMenu(menu);

			// In performance mode, items with ids 1 to 6 are added. onOptionsItemSelected maps
			// those same ids to the logger actions.
			if (MainApplication.isPerformance())
			{
				menu.add(Menu.FIRST, 1, 0, "Enable Performance Log");

				menu.add(Menu.FIRST, 2, 1, "Disable Performance Log");

				menu.add(Menu.FIRST, 3, 2, "Write Performance Log");

				menu.add(Menu.FIRST, 4, 3, "Delete Performance Log");

				menu.add(Menu.FIRST, 5, 4, "Write Network Log");

				menu.add(Menu.FIRST, 6, 5, "Write Code Coverage Data");
			}

			inited = true;
		}
		return inited;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		// check result of Collection Fragment's onOptionsItemSelected method first.
		if (_fragment != null && _fragment.onOptionsItemSelected(item))
		{
			return true;
		}
		// next check the result of the ActionBarDrawerToggle onOptionsItemSelected method
		else if (_drawerToggle.onOptionsItemSelected(item))
		{
			return true;
		}

		// Handle item selection
		switch (item.getItemId())
		{
			case android.R.id.home:
				final CollectionContext collectionContext = _fragment.getCollectionContext();

				if (collectionContext != null)
				{
					// Records an UP gesture for referral metrics before navigating.
					_referralMetrics.setMetrics(collectionContext.getCollectionElementInFocus(), ReferralMetrics.GestureType.UP);
				}

				// if we are at the beginning of the back stack...
				if (getSupportFragmentManager().getBackStackEntryCount() == 0)
				{
					// only move to the TLC if the drawer collection is not a shell
					if (collectionContext != null)
					{
						// At the root of the back stack, Up goes to the first viewable element of
						// the drawer collection. A shell collection, a missing leading chunk or an
						// empty list leaves the screen as it is.
						Collection collection = _collectionContext.getDrawerCollection();
						if (!collection.isShell())
						{
							ISignalingPagedChunk elements = collection.getLeadingChunk();
							if (elements != null)
							{
								List<CollectionElement> viewableElements = new ArrayList<>(elements.getViewableElements());
								if (!viewableElements.isEmpty())
								{
									navigateToTlcElement(viewableElements.get(0));
								}
							}
						}
					}
				}
				else
				{
					onBackPressed();
				}
				break;
			case R.id.social_share_button:
				actionSocialShare();
				break;

			case R.id.refresh_button:
				refreshCollection();
				break;
			// Ids 1 to 6 are the performance menu items added in onCreateOptionsMenu.
			case 1:
				PerformanceLogger.isPerformanceLogEnabled = true;
				break;
			case 2:
				PerformanceLogger.isPerformanceLogEnabled = false;
				break;
			case 3:
				PerformanceLogger.writePerformanceMetricToFile();
				break;
			case 4:
				PerformanceLogger.deletePerformanceMetricFile();
				break;
			case 5:
				PerformanceLogger.writeNetworkLog();
				break;
			case 6:
				GenerateCoverageReport.write();
				break;

			default:
				// Any other item falls back to the activity's default handling, and that result is
				// returned.
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	public void actionSocialShare()
	{
		// Sharing needs a focused element and a publication. It is started only for articles in
		// publications that have social sharing enabled.
		CollectionElement collectionElement = getCollectionElementInFocus();
		UnversionedReference<Publication> publicationRef = _collectionContext.getPublication();
		if (collectionElement != null && publicationRef != null)
		{
			Publication publication = publicationRef.getCurrent();
			ContentElement contentElement = collectionElement.getContentElement();
			if (publication != null && publication.isSocialSharingEnabled() && (contentElement instanceof Article))
			{
				// The receiver id is passed so the share result comes back to this instance's
				// social share receiver.
				startActivity(_socialShareService.getShareIntent(getApplicationContext(),
						collectionElement, _socialShareReceiverId));

			}
			else
			{
				DpsLog.d(ACTIVITY, "Social sharing only available for articles");
			}
		}
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		DpsLog.v(ACTIVITY, "%s@%x - onQueryTextChange(): %s", getClass().getSimpleName(), hashCode(), newText);
		// Clears the remembered query as soon as the text differs from it. For example, after
		// "pasta" is submitted, typing "pastas" clears it, so submitting "pasta" again runs a new
		// search.
		if (newText == null || !newText.equals(_lastSubmittedSearchQuery))
		{
			_lastSubmittedSearchQuery = null;
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		DpsLog.v(ACTIVITY, "%s@%x - onQueryTextSubmit(): %s", getClass().getSimpleName(), hashCode(), query);
		// Returning false leaves the submit to the SearchView's default handling. The search is
		// processed in onNewIntent on ACTION_SEARCH.
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		DpsLog.d(ACTIVITY, "%s@%x - onNewIntent()", getClass().getSimpleName(), hashCode());

		// check for _navToUri
		String navTo = _collectionViewUtils.getNavToFromIntent(intent);
		if (navTo != null)
		{
			DpsLog.d(ACTIVITY, "onNewIntent() navTo: %s", navTo);
			_navToUri = Uri.parse(navTo);
		}

		// The intent branches are checked in order: search, preflight publication switch, push
		// notification, then sideloaded content. Search is handled only when the current
		// publication has search enabled.
		if (Intent.ACTION_SEARCH.equals(intent.getAction()) && MainApplication.getPublication().getCurrent().isSearchEnabled())
		{
			String query = intent.getStringExtra(SearchManager.QUERY);
			DpsLog.d(ACTIVITY, "onNewIntent() %s: %s", Intent.ACTION_SEARCH, query);
			if (_collectionContext == null)
			{
				DpsLog.e(ACTIVITY, "CollectionContext was null when handling a search.");
			}
			else if (query == null)
			{
				DpsLog.e(ACTIVITY, "Search query was null");
			}
			else if (query.equals(_lastSubmittedSearchQuery))
			{
				// the same query was submitted again, ignore it
				DpsLog.d(ACTIVITY, "Search query did not change from the previous submission. Ignoring search.");
			}
			else
			{
				// Remembered so the same query arriving again is ignored until the text is edited.
				_lastSubmittedSearchQuery = query;

				// create new page view event
				_collectionEvents.ignoreNextView();
				_searchEvents.setSearchTerm(query);
				_searchEvents.trackSearchExecution(_collectionContext.getCollectionElement());

				// Navigates without clearing the back stack, so Back returns from the results to
				// the previous view.
				LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(intent);
				navigateTo(loadAt, null, false);
			}
		}
		else if (MainApplication.isPreflight() && intent.hasExtra("PreflightPublication"))
		{
			/*
			* Intent extra indicates a preflight navigation to a publication.
			* If it differs from the current one, destroy and recreate the activity.
			*/
			String targetProjectId = intent.getExtras().getString("PreflightPublication");
			String currentProjectId = null;

			if (targetProjectId != null &&  _collectionContext != null)
			{
				UnversionedReference<Publication> publicationRef = _collectionContext.getPublication();

				if (publicationRef != null)
				{
					Publication publication = publicationRef.getCurrent();

					if (publication != null)
					{
						currentProjectId = publication.getName();
					}
				}
			}

			// Objects.equals also handles null ids. For example, a target of "B" against a current
			// "A", or against no known current publication, triggers the reset. A null target with
			// no current publication does nothing.
			if (!Objects.equals(currentProjectId, targetProjectId))
			{
				resetAndRecreateActivity();
			}
		}
		else if (intent.hasExtra(DpsGcmListenerService.INTENT_SOURCE) &&
				intent.getStringExtra(DpsGcmListenerService.INTENT_SOURCE).equals(DpsGcmListenerService.PUSH))
		{
			// Replacing the intent makes later getIntent calls see the push intent.
			setIntent(intent);
		}
		else
		{
			LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(intent);
			// In this fallback, only a LoadAt of the sideloading type triggers navigation. Other
			// intents are ignored.
			if (loadAt != null && loadAt.getType() == LoadAt.Type.LOAD_VIA_SIDELOADING)
			{
				navigateTo(loadAt, null, false);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// When recreation is due and the mismatch still holds, the activity is rebuilt at once if
		// it has resumed, or after 1 ms otherwise. The return skips the drawer toggle update,
		// because this instance is about to be replaced.
		if (shouldRecreate())
		{
			if (activityInWrongOrientation() || isActivityDimensionChangedInMultiWindow())
			{
				// Recreate immediately if Activity has fully resumed.
				if (isActivityResumed())
				{
					DpsLog.d(ACTIVITY, "[%x] Activity has resumed. Recreating activity immediately.", hashCode());
					recreateActivity(0);
				}
				else
				{
					DpsLog.w(ACTIVITY, "[%x] Activity has not resumed. Recreating activity with a delay.", hashCode());
					recreateActivity(1);
				}
				return;
			}
			else
			{
				// Device may be in multiwindow, but not in wrong orientation/dimension.
				// i.e., onConfigurationChanged was triggered from moving from FullScreen to MultiWindow.
				// So reset the flag as false.
				_shouldRecreate = false;
			}
		}

		// The drawer toggle is told about the new configuration so it can update itself.
		if (_drawerToggle != null)
		{
			_drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Once true, the latch stays true and the check is not repeated until onConfigurationChanged
	 * resets it. Recreation is asked for only while the activity is not stopped and the screen is
	 * interactive, and only when the orientation is wrong or the multi-window size changed.
	 * isInteractive is used from API 20 on, and isScreenOn before that.
	 */
	public boolean shouldRecreate()
	{
		if (!_shouldRecreate)
		{
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			boolean isScreenOn;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
			{
				isScreenOn = powerManager.isInteractive();
			}
			else
			{
				isScreenOn = powerManager.isScreenOn();
			}

			_shouldRecreate = !isActivityStopped() && isScreenOn &&
					(activityInWrongOrientation() || isActivityDimensionChangedInMultiWindow());
		}

		DpsLog.v(ACTIVITY, "%s@%x - shouldRecreate=%s", getClass().getSimpleName(), hashCode(), _shouldRecreate);

		return _shouldRecreate;
	}

	/**
	 * Checks whether the usable screen dimensions changed in multi-window mode (Android N or above).
	 *
	 * @return True if in multi-window mode and the dimensions differ from those at creation. False, otherwise.
	 */
	private boolean isActivityDimensionChangedInMultiWindow()
	{
		boolean dimensionChanged = false;

		// Only multi-window mode on Android N or later counts. Outside it, a size change is never
		// reported here.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && isInMultiWindowMode())
		{
			Dimension currentDimension = _deviceUtils.getUsableScreenDimensions(this);
			DpsLog.v(ACTIVITY, "Dimension changed:%s", !_activityDimension.equals(currentDimension));

			// Activity changes when resized (eg, full screen to half screen)
			if ((_activityDimension.width != currentDimension.width) || (_activityDimension.height != currentDimension.height))
			{
				dimensionChanged = true;
			}
		}
		else
		{
			DpsLog.v(ACTIVITY, "Dimension changed:false");
		}

		return dimensionChanged;
	}

	private boolean activityInWrongOrientation()
	{
		// Wrong if either the app-level check or the device-rotation check says so.
		return activityInWrongOrientationFromApp() || activityInWrongOrientationFromDevice();
	}

	private boolean activityInWrongOrientationFromApp()
	{
		// setOrientation runs only on the first call of this instance, and its answer is cached.
		if (_activityInWrongOrientation == null)
		{
			_activityInWrongOrientation = _deviceUtils.setOrientation(this);

			// On Android N or later, a wrong result is overridden to false while the activity is
			// in multi-window mode.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && _activityInWrongOrientation)
			{
				_activityInWrongOrientation = !isInMultiWindowMode();
			}
		}

		DpsLog.v(ACTIVITY, "Wrong orientation from app:%s", _activityInWrongOrientation);

		return _activityInWrongOrientation;
	}

	private boolean activityInWrongOrientationFromDevice()
	{
		boolean wrongOrientation = false;

		// Listen to device rotation only if the orientation follows the user or the app is in multi-window mode.
		if (isDualOrientation() || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && isInMultiWindowMode()))
		{
			wrongOrientation = _activityOrientation != _deviceUtils.getCurrentOrientation();
		}

		DpsLog.v(ACTIVITY, "Wrong orientation from device:%s", wrongOrientation);

		return wrongOrientation;
	}

	private boolean isDualOrientation()
	{
		// True only when the requested orientation is exactly SCREEN_ORIENTATION_USER.
		return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER;
	}

	/**
	 * Not thread safe. Do not call from off the UI thread.
	 */
	private void recreateActivity(long delay)
	{
		// The drawer layout is suppressed first so it does not lay out during the rebuild. A delay
		// of 0 recreates immediately, and any other delay posts the call. Either way, the recreate
		// override still needs _shouldRecreate to be set.
		DpsLog.d(ACTIVITY, "%s@%x - recreateActivity()", getClass().getSimpleName(), hashCode());
		// suppress drawer layout until the activity is recreated
		if (_drawerView != null)
		{
			_drawerView.setSuppressLayout(true);
		}
		if (delay == 0)
		{
			recreate();
		}
		else
		{
			_threadUtils.postOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					recreate();
				}
			}, delay, false);
		}
	}

	/**
	 * Not thread safe. Do not call from off the UI thread.
	 *
	 * During preflight, if there is a need to destroy and recreate the CollectionActivity
	 * to display a new publication regardless of a cold/warm launch, we first call this method
	 * instead of recreateActivity().
	 *
	 * Before recreating the activity, we remove all old fragments including the CollectionFragment.
	 * So when the new CollectionActivity is re-instantiated, it will be forced to load a new
	 * fresh CollectionFragment as well.
	 */
	private void resetAndRecreateActivity()
	{
		DpsLog.d(ACTIVITY, "%s@%x - resetAndRecreateActivity()", getClass().getSimpleName(), hashCode());

		_threadUtils.postOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Removes every non-null fragment in one committed transaction, so the recreated
				// activity finds no stored CollectionFragment and builds a new one.
				FragmentManager manager = getSupportFragmentManager();
				List<Fragment> fragments = manager.getFragments();

				if (fragments != null)
				{
					FragmentTransaction transaction = manager.beginTransaction();

					for (Fragment fragment : fragments)
					{
						if (fragment != null)
						{
							transaction.remove(fragment);
						}
					}
					transaction.commit();
				}

				_fragment = null;
				// recreate() only proceeds when _shouldRecreate is set, so it is set here first.
				_shouldRecreate = true;
				recreate();
			}
		}, 1, false);
	}

	/**
	 * Proceeds at most once per instance and only while _shouldRecreate is set. For example, if
	 * onStart posts a delayed recreate and onConfigurationChanged then recreates immediately, the
	 * later call is ignored.
	 */
	@Override
	public void recreate()
	{
		if (!_calledRecreate && _shouldRecreate)
		{
			_calledRecreate = true;
			DpsLog.d(ACTIVITY, "%s@%x - CALLING RECREATE", getClass().getSimpleName(), hashCode());
			super.recreate();
		}
	}

	@Override
	public void onBackPressed()
	{
		if(MainApplication.isPerformance()){
			PerformanceLogger.startTimeStamp("backButton",
					"back button pressed");
		}

		// Makes the fragment's transition view visible before popping, so it is there for the
		// shared element return transition.
		if (_fragment != null && _fragment.getTransitionView() != null)
		{
			_fragment.getTransitionView().setVisibility(View.VISIBLE);
		}

		if (_drawerLayout != null)
		{
			_drawerLayout.closeDrawers();
		}

		// In preflight, outside phonegap preview and at the root of the back stack, Back clears
		// the preflight selection and opens the drawer activity instead of leaving.
		if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()
			&& getSupportFragmentManager().getBackStackEntryCount() == 0)
		{
			// Clear selected Preflight item and navigate to Drawer activity
			_preferencesService.setString("PreflightOrientation", null);
			_preferencesService.setString("PreflightPublication", null);
			PreflightNavigator.goToDrawerActivity(this);
		}
		else
		{
			// After the default back handling, the fragment now on top is looked up by tag. Its
			// context becomes the activity's context, which also updates the drawer and the
			// toggle.
			super.onBackPressed();
			DpsLog.v(ACTIVITY, "CollectionActivity(%x) has _fragment %x", hashCode(), (_fragment != null) ? _fragment.hashCode() : 0);
			_fragment = (CollectionFragment)getSupportFragmentManager().findFragmentByTag("fragment_tag");
			DpsLog.v(ACTIVITY, "CollectionActivity(%x) update _fragment to %x", hashCode(), (_fragment != null) ? _fragment.hashCode() : 0);
			if (_fragment != null && _fragment.getCollectionContext() != null)
			{
				setCollectionContext(_fragment.getCollectionContext());
			}
		}

		if(MainApplication.isPerformance()){
			PerformanceLogger.endTimeStamp("backButton","back button pressed");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The navigation controller may consume Back first, for example for in-collection history.
		// This is skipped while _fragment is null.
		if(keyCode == KeyEvent.KEYCODE_BACK && _fragment != null)
		{
			CollectionContext collectionContext = _fragment.getCollectionContext();
			if (collectionContext != null)
			{
				// Records a BACK gesture before the navigation controller may consume the key.
				_referralMetrics.setMetrics(collectionContext.getCollectionElementInFocus(), ReferralMetrics.GestureType.BACK);
				if (collectionContext.getNavigationController() != null && collectionContext.getNavigationController().handleBackNavigation())
				{
					return true;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
	{
		// only the first activity launch populates the accessibility event
		boolean result = true;
		// The global flag is flipped on the first call. After that, every event is reported as
		// populated without doing anything.
		if (MainApplication.getIsFirstActivityLaunch())
		{
			MainApplication.setIsFirstActivityLaunch(false);
			result = super.dispatchPopulateAccessibilityEvent(event);
		}
		return result;
	}

	private void refreshCollection()
	{
		// Refresh applies only when the focused element is a collection. The update check runs on
		// the background executor and skips shell collections.
		final CollectionElement element = getCollectionElementInFocus();
		if (element != null && element.getContentElement() instanceof Collection)
		{
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					if (!element.getContentElement().isShell())
					{
						element.getUnversionedReference().checkForUpdate();
					}
				}
			});
		}
	}

	private CollectionElement getCollectionElementInFocus()
	{
		// Needs _fragment to be non-null. It returns null when the fragment has no collection
		// context yet.
		return _fragment.getCollectionContext() != null ? _fragment.getCollectionContext().getScrollPositionManager().getScrollPosition().getFocusElement() : null;
	}

	public HudViewController getHudViewController()
	{
		return _hudController;
	}

	/**
	 * collectionContext must not be null, because getCollectionElement is called on it. Pending
	 * drawer state is applied once and then cleared.
	 */
	public void setCollectionContext(CollectionContext collectionContext)
	{
		_collectionContext = collectionContext;
		DpsLog.v(ACTIVITY, "CollectionActivity@%x setCollectionContext", hashCode());
		if (_drawerView != null)
		{
			_drawerView.setCollectionContext(collectionContext);
			if (_drawerSavedState != null)
			{
				_drawerView.setDrawerState(_drawerSavedState);
				_drawerSavedState = null;
			}
		}
		updateDrawerToggle(collectionContext.getCollectionElement());

		// A pending navigation URI is handled as soon as a context exists and the activity is not
		// stopped. Otherwise onResume handles it later.
		if (_navToUri != null && !isActivityStopped())
		{
			_collectionContext.getNavigationController().handleNavToUri(_navToUri);
			_navToUri = null;
		}
	}

	public void navigateTo(Uri uri)
	{
		DpsLog.d(NAVIGATION_CONTROLLER, "CollectionActivity.navigateTo: %s", uri);

		// The URI is handled immediately when possible. Otherwise it is parked in the static
		// _navToUri for onResume or setCollectionContext.
		if (!isActivityStopped() && _collectionContext != null)
		{
			_collectionContext.getNavigationController().handleNavToUri(uri);
		}
		else
		{
			_navToUri = uri;
		}

		/*
		* When the activity is stopped, start a CollectionActivity with the finish action
		* in a new task; that instance finishes itself if it isn't the task root.
		*/
		if (isActivityStopped())
		{
			Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
			intent.setAction("dps.action.finish");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MainApplication.getAppContext().startActivity(intent);
		}
		// Any paywall dialog is dismissed in every case.
		PaywallDialogFragment.dismissDialog(this);
	}

	public void navigateTo(LoadAt loadAt, View sharedElement)
	{
		// Navigates without clearing the back stack.
		navigateTo(loadAt, sharedElement, false);
	}

	@SuppressLint("NewApi")
	public void navigateTo(final LoadAt loadAt, final View sharedElement, boolean clearBackStack)
	{
		DpsLog.d(NAVIGATION_CONTROLLER, "CollectionActivity.navigateTo: loadAt=%s, flushBackStack=%b", loadAt, clearBackStack);

		// There are three paths. Clearing the back stack starts a new cleared task. A null or
		// resumed fragment gets a fragment replacement on the back stack. Otherwise the call is
		// retried once the current fragment has resumed.
		if (clearBackStack)
		{
			Intent intent = new Intent(this, CollectionActivity.class);
			intent.putExtra("load_at", loadAt);

			/*
				Start the activity in a cleared task, without animation, so the collection is entirely reloaded.
			*/
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			startActivity(intent);
			// Passing 0 and 0 turns off the activity transition animation for the relaunch.
			overridePendingTransition(0, 0); // don't animate the transition
		}
		else if (_fragment == null || _fragment.isResumed())
		{
			FragmentManager manager = getSupportFragmentManager();

			// cache the current fragment for the back stack transition
			FragmentTransaction transaction = manager.beginTransaction();

			TransitionInflater inflator = TransitionInflater.from(this);
			Transition trans = null;
			// Transitions are set up only from Lollipop on. The outgoing fragment's exit fade
			// starts after the move transition's duration, so the shared element moves before the
			// old content fades.
			if (_fragment != null && inflator != null && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP))
			{
				trans = inflator.inflateTransition(android.R.transition.move);
				Fade exit = new Fade();
				exit.setStartDelay(trans.getDuration());
				_fragment.setExitTransition(exit);
				Fade reenter = new Fade();
				_fragment.setReenterTransition(reenter);
			}

			DpsLog.v(ACTIVITY, "CollectionActivity(%x) addToBackStack _fragment %x", hashCode(), (_fragment != null) ? _fragment.hashCode() : 0);

			// The field is replaced before the transaction commits. The transition-end listeners
			// below read _fragment when they fire, so they act on whichever fragment is current by
			// then.
			_fragment = new CollectionFragment();

			if (inflator != null && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP))
			{
				if (sharedElement != null)
				{
					if (sharedElement instanceof ImageCardView)
					{
						((ImageCardView)sharedElement).showTransitionView();
					}

					// trans is null when there was no previous fragment, and in that case no
					// shared enter transition is set.
					_fragment.setSharedElementEnterTransition(trans);

					Transition sharedReturn = inflator.inflateTransition(android.R.transition.move);
					_fragment.setSharedElementReturnTransition(sharedReturn);

					sharedReturn.addListener(new SimpleTransitionListener()
					{
						@Override
						public void onTransitionEnd(Transition transition)
						{
							_threadUtils.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									((ImageCardView)sharedElement).hideTransitionView();
								}
							});
						}
					});
				}

				if (trans != null)
				{
					trans.addListener(new SimpleTransitionListener()
					{

						@Override
						public void onTransitionEnd(Transition transition)
						{
							_threadUtils.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									_fragment.hideTransitionView();
								}
							});
						}
					});
				}
			}

			DpsLog.d(NAVIGATION_CONTROLLER, "Navigating to LoadAt: %s", loadAt);
			// if we have a loadAt, add it to the arguments of the new CollectionFragment
			if (loadAt != null)
			{
				Bundle arguments = new Bundle();
				arguments.putSerializable("load_at", loadAt);
				_fragment.setArguments(arguments);
			}

			if (sharedElement != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				// On Lollipop and later, a non-null sharedElement must be an ImageCardView,
				// because it is cast here without a check.
				View transitionView = ((ImageCardView)sharedElement).getTransitionView();

				_fragment.setTransitionName(transitionView.getTransitionName());
				String TRANSITION_NAME = transitionView.getTransitionName();
				transaction.addSharedElement(transitionView, TRANSITION_NAME);
			}
			// The replaced fragment goes onto the back stack, which onBackPressed pops before
			// re-reading _fragment by tag.
			transaction.addToBackStack(null);

			transaction.replace(R.id.collection_container, _fragment, "fragment_tag");
			DpsLog.v(ACTIVITY, "CollectionActivity(%x) switch to _fragment %x", hashCode(), _fragment.hashCode());

			transaction.commit();
		}
		else
		{
			// wait for the fragment to be resumed before navigating
			_fragment.getResumedSignal().addOnce(new Signal.Handler<Void>()
			{
				@Override
				public void onDispatch(Void data)
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							navigateTo(loadAt, sharedElement, clearBackStack);
						}
					});
				}
			});
		}
	}

	/**
	 * Navigates to a collection element. If the drawer collection is showing, this navigates
	 * within it; otherwise the top level content is reloaded focused on the element.
	 *
	 * @param collElement the collection element
	 */
	private void navigateToTlcElement(CollectionElement collElement)
	{
		CollectionFragment fragment = _fragment;
		CollectionContext collectionContext = fragment.getCollectionContext();
		// If the displayed collection is the drawer collection, the element is navigated to in
		// place and the navigation back stack is cleared. Animation follows the top-level
		// collection's horizontal navigation setting.
		if ((collectionContext != null) && (collectionContext.getCollection().equals(collectionContext.getDrawerCollection())))
		{
			NavigationController navController = collectionContext.getNavigationController();
			boolean animate = ((Collection)MainApplication.getPublication().getCurrent().
					getTopLevelContent().getContentElement()).isHorizontalNavigationEnabled();
			navController.navTo(collElement, animate);
			navController.clearBackStack();
		}
		else
		{
			// get top-level content
			CollectionElement topLevelCe = MainApplication.getPublication().getCurrent().
					getTopLevelContent();
			// set the scroll position to the one selected on the drawer
			topLevelCe.setScrollPosition(
					new CollectionScrollPosition(collElement.getContentElement().getName()),
					new NavigationController.ScrollDescriptor(this, false), false);
			// persist the top-level content
			topLevelCe.backgroundPersist();

			// navigate to the top-level content
			LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, topLevelCe.getId(), collectionContext);
			navigateTo(loadAt, null, true);
		}
	}

	/**
	 * navigate up till you reach the top level collection
	 */
	public void navigateToParent()
	{
		// Needs _fragment and its collection context. The runnable pops the back stack step by
		// step.
		_threadUtils.postOnUiThread(new NavToParentRunnable(_fragment.getCollectionContext().getCollectionElement()), 0, false);
	}

	public void toggleHud()
	{
		// The HUD can be toggled only with DEFAULT visibility. In every other mode the request is
		// just logged.
		if (_chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.DEFAULT)
		{
			DpsLog.d(CHROME_CUSTOMIZATION, "User can only toggle HUD when HudVisibility is DEFAULT." +
					" Currently %s", _chromeCustomization.getHudVisibility());
		}
		else if (_hudController != null)
		{
			_hudController.toggle();
		}
	}

	public CollectionFragment getFocusCollectionFragment()
	{
		return _fragment;
	}

	public boolean isSupportActionModeActive()
	{
		return _isSupportActionModeActive;
	}

	@Override
	public void onSupportActionModeStarted(ActionMode mode)
	{
		// Before Lollipop, finish the action mode when the focused element changes.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && _fragment != null)
		{
			CollectionContext collectionContext = _fragment.getCollectionContext();
			if (collectionContext != null)
			{
				collectionContext.getScrollPositionManager().getPositionChangedSignal().add(
						_collectionScrollPositionChangeHandler);
			}
			_actionMode = mode;
			_isSupportActionModeActive = true;
		}

		_hudController.lockShown();
		super.onSupportActionModeStarted(mode);
	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode)
	{
		// Unsubscribes the handler added when the action mode started. The HUD lock is released on
		// every version.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && _fragment != null)
		{
			CollectionContext collectionContext = _fragment.getCollectionContext();
			if (collectionContext != null)
			{
				collectionContext.getScrollPositionManager().getPositionChangedSignal().remove(
						_collectionScrollPositionChangeHandler);
			}
			_isSupportActionModeActive = false;
		}

		_hudController.unlock();
		super.onSupportActionModeFinished(mode);
	}

	/**
	 * Pops one back-stack entry per run and reposts itself while the shown element is still the
	 * same object as the starting one. It stops when the element changes or the back stack is
	 * empty.
	 */
	private class NavToParentRunnable implements Runnable
	{
		private final CollectionElement _currentCollectionElement;

		NavToParentRunnable(CollectionElement collectionElement)
		{
			_currentCollectionElement = collectionElement;
		}

		@Override
		public void run()
		{
			if (getSupportFragmentManager().getBackStackEntryCount() != 0)
			{
				onBackPressed();
				if ( _fragment.getCollectionContext().getCollectionElement() == _currentCollectionElement)
				{
					_threadUtils.postOnUiThread(new NavToParentRunnable(_currentCollectionElement),0, false);
				}
			}
		}
	}

	/**
	 * Stored in onCreateOptionsMenu. The receiver, its id, the preview label and the preflight
	 * button are set in onCreate and stay null when onCreate returned early.
	 */
	private Menu _menu;
	private BroadcastReceiver _socialShareReceiver;
	private String _socialShareReceiverId;
	private TextView _previewModeLabel;
	private View _preflightMyProjectsButton;
}
