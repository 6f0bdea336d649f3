/*
 * Supplies and fills CollectionActivity for the Dagger 1 object graph. A Linker first calls
 * attach, which requests one binding per injected dependency, plus the members binding of the
 * DpsActivity supertype, and stores them in fields. getDependencies then reports those same
 * bindings so the graph can link and validate them. Only after that can get or injectMembers run,
 * because both read the stored bindings. injectMembers copies each binding's value into the
 * matching activity field and then has the supertype binding fill the inherited members.
 */
package com.bosch.kitchenexperience.droid.collectionview;

import com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker;
import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.analytics.SearchEvents;
import com.bosch.kitchenexperience.droid.analytics.metrics.ReferralMetrics;
import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.collectionview.controller.CollectionViewUtils;
import com.bosch.kitchenexperience.droid.collectionview.controller.ViewControllerFactory;
import com.bosch.kitchenexperience.droid.collectionview.gesture.DpsGestureDetector;
import com.bosch.kitchenexperience.droid.collectionview.gesture.DpsGestureListener;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.content.RendererFactory;
import com.bosch.kitchenexperience.droid.image.BitmapFactory;
import com.bosch.kitchenexperience.droid.preflightview.PreflightModel;
import com.bosch.kitchenexperience.droid.push.PushService;
import com.bosch.kitchenexperience.droid.socialshare.SocialShareService;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injector implementation for activities.
 *
 */
public final class CollectionActivity$$InjectAdapter extends Binding<CollectionActivity> implements MembersInjector<CollectionActivity>,
		Provider<CollectionActivity>
{
	/**
	 * There is one binding for each injected field of CollectionActivity, named after that field.
	 * All of them stay null until attach runs, so getDependencies or injectMembers called before
	 * attach would work on null bindings.
	 */
	private Binding<SocialShareService> _socialShareService;
	private Binding<ViewControllerFactory> _controllerFactory;
	private Binding<RendererFactory> _rendererFactory;
	private Binding<BitmapFactory> _bitmapFactory;
	private Binding<BackgroundExecutor> _executor;
	private Binding<DpsGestureDetector> _gestureDetector;
	private Binding<DpsGestureListener> _gestureListener;
	private Binding<ViewFactory> _viewFactory;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<PreferencesService> _preferencesService;
	private Binding<ReferralMetrics> _referralMetrics;
	private Binding<CollectionViewUtils> _collectionViewUtils;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<AuthenticationModel> _authenticationModel;
	private Binding<PreflightModel> _preflightModel;
	private Binding<AnalyticsTracker> _analyticsTracker;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<PushService> _pushService;
	private Binding<SearchEvents> _searchEvents;
	private Binding<CollectionEvents> _collectionEvents;
	private Binding<ChromeCustomization> _chromeCustomization;
	/**
	 * Members binding for DpsActivity. It injects the fields the activity inherits, and it is used
	 * after the activity's own fields are set.
	 */
	private Binding<DpsActivity> supertype;

	/**
	 * Default constructor, initializing necessary information.
	 */
	public CollectionActivity$$InjectAdapter()
	{
		// Registers the provide key, which is the class name, and the members key, which is the
		// same name with a "members/" prefix. false marks the binding as not a singleton, so each
		// get builds a new activity. CollectionActivity.class is recorded as what requires the
		// binding.
		super("com.bosch.kitchenexperience.droid.collectionview.CollectionActivity",
				"members/com.bosch.kitchenexperience.droid.collectionview.CollectionActivity", false, CollectionActivity.class);
	}

	/**
	 * The unchecked casts are needed because requestBinding returns an untyped Binding. Each key
	 * is the fully qualified name of the dependency's type. The activity class is passed as the
	 * requester, and this class's loader is used to resolve the key.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		_socialShareService = (Binding<SocialShareService>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.socialshare.SocialShareService", CollectionActivity.class, getClass().getClassLoader());
		// The concatenated key spells the same fully qualified name as the imported
		// ViewControllerFactory type.
		_controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.collectionview.controller." + "ViewControllerFactory", CollectionActivity.class, getClass().getClassLoader());
		_rendererFactory = (Binding<RendererFactory>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.content.RendererFactory", CollectionActivity.class, getClass().getClassLoader());
		_bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.image.BitmapFactory", CollectionActivity.class, getClass().getClassLoader());
		_executor = (Binding<BackgroundExecutor>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", CollectionActivity.class, getClass().getClassLoader());
		_gestureDetector = (Binding<DpsGestureDetector>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.collectionview.gesture.DpsGestureDetector", CollectionActivity.class, getClass().getClassLoader());
		_gestureListener = (Binding<DpsGestureListener>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.collectionview.gesture.DpsGestureListener", CollectionActivity.class, getClass().getClassLoader());
		_viewFactory = (Binding<ViewFactory>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.utils.factories.ViewFactory", CollectionActivity.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.utils.DeviceUtils", CollectionActivity.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.configuration.SettingsService", CollectionActivity.class, getClass().getClassLoader());
		_preferencesService = (Binding<PreferencesService>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.utils.PreferencesService", CollectionActivity.class, getClass().getClassLoader());
		_referralMetrics = (Binding<ReferralMetrics>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.analytics.metrics.ReferralMetrics", CollectionActivity.class, getClass().getClassLoader());
		_collectionViewUtils = (Binding<CollectionViewUtils>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.collectionview.controller.CollectionViewUtils", CollectionActivity.class, getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", CollectionActivity.class, getClass().getClassLoader());
		_authenticationModel = (Binding<AuthenticationModel>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.auth.AuthenticationModel", CollectionActivity.class, getClass().getClassLoader());
		_preflightModel = (Binding<PreflightModel>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.preflightview.PreflightModel", CollectionActivity.class, getClass().getClassLoader());
		_analyticsTracker = (Binding<AnalyticsTracker>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker", CollectionActivity.class, getClass().getClassLoader());
		_networkUtils = (Binding<NetworkUtils>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.utils.NetworkUtils", CollectionActivity.class, getClass().getClassLoader());
		_pushService = (Binding<PushService>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.push.PushService", CollectionActivity.class, getClass().getClassLoader());
		_searchEvents = (Binding<SearchEvents>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.analytics.SearchEvents", CollectionActivity.class, getClass().getClassLoader());
		_collectionEvents = (Binding<CollectionEvents>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.analytics.CollectionEvents", CollectionActivity.class, getClass().getClassLoader());
		_chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding(
				"com.bosch.kitchenexperience.droid.chrome.ChromeCustomization", CollectionActivity.class, getClass().getClassLoader());

		// Requested with the members/ prefix so that it injects fields instead of constructing a
		// DpsActivity. The two extra Dagger 1 flags say the supertype need not have injectable
		// members and may come from a library module.
		supertype = (Binding<DpsActivity>)linker.requestBinding(
				"members/com.bosch.kitchenexperience.droid.utils.DpsActivity", CollectionActivity.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// Every dependency goes into the members-injection set, the supertype included, and none
		// goes into the get set. The activity receives them through fields, not through
		// constructor arguments. A binding left out here would not be linked or validated together
		// with this one.
		injectMembersBindings.add(_socialShareService);
		injectMembersBindings.add(_controllerFactory);
		injectMembersBindings.add(_rendererFactory);
		injectMembersBindings.add(_bitmapFactory);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_gestureDetector);
		injectMembersBindings.add(_gestureListener);
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_preferencesService);
		injectMembersBindings.add(_referralMetrics);
		injectMembersBindings.add(_collectionViewUtils);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_authenticationModel);
		injectMembersBindings.add(_preflightModel);
		injectMembersBindings.add(_analyticsTracker);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_pushService);
		injectMembersBindings.add(_searchEvents);
		injectMembersBindings.add(_collectionEvents);
		injectMembersBindings.add(_chromeCustomization);

		// Reported with the rest so that the supertype's own dependencies are linked before
		// injectMembers delegates to it.
		injectMembersBindings.add(supertype);
	}

	/**
	 * Builds a fresh activity with the no-argument constructor and then fills its fields. That
	 * constructor already injects itself through the application graph, so the fields are assigned
	 * a second time here from these bindings.
	 */
	@Override
	public CollectionActivity get()
	{
		CollectionActivity result = new CollectionActivity();
		injectMembers(result);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void injectMembers(CollectionActivity object)
	{
		// Assigns the activity's package-private fields directly, which is why those fields cannot
		// be private. Each get call returns what the bound provider yields, which is a new object
		// or a shared one depending on how that type is bound.
		object._socialShareService = _socialShareService.get();
		object._controllerFactory = _controllerFactory.get();
		object._rendererFactory = _rendererFactory.get();
		object._bitmapFactory = _bitmapFactory.get();
		object._executor = _executor.get();
		object._gestureDetector = _gestureDetector.get();
		object._gestureListener = _gestureListener.get();
		object._viewFactory = _viewFactory.get();
		object._deviceUtils = _deviceUtils.get();
		object._settingsService = _settingsService.get();
		object._preferencesService = _preferencesService.get();
		object._referralMetrics = _referralMetrics.get();
		object._collectionViewUtils = _collectionViewUtils.get();
		object._threadUtils = _threadUtils.get();
		object._authenticationModel = _authenticationModel.get();
		object._preflightModel = _preflightModel.get();
		object._analyticsTracker = _analyticsTracker.get();
		object._networkUtils = _networkUtils.get();
		object._pushService = _pushService.get();
		object._searchEvents = _searchEvents.get();
		object._collectionEvents = _collectionEvents.get();
		object._chromeCustomization = _chromeCustomization.get();

		// Runs last, after the activity's own fields are set, so the inherited DpsActivity members
		// are filled by their own binding.
		supertype.injectMembers(object);
	}

}
