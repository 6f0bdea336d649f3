/*
 * Supplies ViewControllerFactory instances to a Dagger object graph by filling its fields rather
 * than passing constructor arguments. The graph first calls attach, which looks up a binding for
 * each of the twenty dependencies by its key string. getDependencies then reports all of them to
 * the graph so it can link and validate them. Only after that are get and injectMembers usable:
 * get builds the object with its no-argument constructor, and injectMembers copies each binding's
 * value into the matching field. The binding fields stay null until attach has run, so calling get
 * or injectMembers earlier fails with a NullPointerException.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import com.bosch.kitchenexperience.droid.analytics.ArticleEvents;
import com.bosch.kitchenexperience.droid.analytics.BannerEvents;
import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.analytics.SearchEvents;
import com.bosch.kitchenexperience.droid.analytics.metrics.ReferralMetrics;
import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.FontUtils;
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

public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory>
  implements MembersInjector<ViewControllerFactory>, Provider<ViewControllerFactory>
{
  /**
   * Each field holds the graph's binding for one dependency of ViewControllerFactory, set by
   * attach and read by injectMembers; the names match the target's field names one to one.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ViewFactory> _viewFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ArticleEvents> _articleEvents;
  private Binding<BannerEvents> _bannerEvents;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<EntitlementService> _entitlementService;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<PreferencesService> _preferencesService;
  private Binding<PurgeManager> _purgeManager;
  private Binding<SearchEvents> _searchEvents;
  private Binding<PinManager> _pinManager;
  private Binding<FontUtils> _fontUtils;
  private Binding<ChromeCustomization> _chromeCustomization;

  public ViewControllerFactory$$InjectAdapter()
  {
    // The first key provides the object and the "members/" key injects its fields. The true flag
    // registers the binding as a singleton, matching the @Singleton annotation on the class. The
    // last argument is the class these bindings belong to.
    super("com.bosch.kitchenexperience.droid.collectionview.controller.ViewControllerFactory", "members/com.bosch.kitchenexperience.droid.collectionview.controller.ViewControllerFactory",
      true, ViewControllerFactory.class);
  }

  /**
   * Each key is the dependency's fully qualified class name as a literal string, so renaming or
   * moving one of these classes without updating its string breaks the lookup. The cast is
   * unchecked because the Linker hands back an untyped binding. The returned binding may not be
   * linked yet; the Linker finishes that before any value is requested.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker)
  {
    _signalFactory =
      (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory",
        ViewControllerFactory.class, getClass().getClassLoader());
    _articleViewUtils =
      (Binding<ArticleViewUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils",
        ViewControllerFactory.class, getClass().getClassLoader());
    _settingsService =
      (Binding<SettingsService>) linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService",
        ViewControllerFactory.class, getClass().getClassLoader());
    _threadUtils =
      (Binding<ThreadUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils",
        ViewControllerFactory.class, getClass().getClassLoader());
    _executor =
      (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor",
        ViewControllerFactory.class, getClass().getClassLoader());
    _deviceUtils =
      (Binding<DeviceUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DeviceUtils",
        ViewControllerFactory.class, getClass().getClassLoader());
    _viewFactory =
      (Binding<ViewFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.factories.ViewFactory",
        ViewControllerFactory.class, getClass().getClassLoader());
    _networkUtils =
      (Binding<NetworkUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.NetworkUtils",
        ViewControllerFactory.class, getClass().getClassLoader());
    _collectionEvents =
      (Binding<CollectionEvents>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.CollectionEvents",
        ViewControllerFactory.class, getClass().getClassLoader());
    _articleEvents =
      (Binding<ArticleEvents>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.ArticleEvents",
        ViewControllerFactory.class, getClass().getClassLoader());
    _bannerEvents =
      (Binding<BannerEvents>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.BannerEvents",
        ViewControllerFactory.class, getClass().getClassLoader());
    _referralMetrics =
      (Binding<ReferralMetrics>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.metrics.ReferralMetrics",
        ViewControllerFactory.class, getClass().getClassLoader());
    _entitlementService =
      (Binding<EntitlementService>) linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementService",
        ViewControllerFactory.class, getClass().getClassLoader());
    _authenticationModel =
      (Binding<AuthenticationModel>) linker.requestBinding("com.bosch.kitchenexperience.droid.auth.AuthenticationModel",
        ViewControllerFactory.class, getClass().getClassLoader());
    _preferencesService =
      (Binding<PreferencesService>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.PreferencesService",
        ViewControllerFactory.class, getClass().getClassLoader());
    _purgeManager =
      (Binding<PurgeManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.purge.PurgeManager",
        ViewControllerFactory.class, getClass().getClassLoader());
    _searchEvents =
      (Binding<SearchEvents>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.SearchEvents",
        ViewControllerFactory.class, getClass().getClassLoader());
    _pinManager =
      (Binding<PinManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager",
        ViewControllerFactory.class, getClass().getClassLoader());
    _fontUtils =
      (Binding<FontUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FontUtils",
        ViewControllerFactory.class, getClass().getClassLoader());
    _chromeCustomization =
      (Binding<ChromeCustomization>) linker.requestBinding("com.bosch.kitchenexperience.droid.chrome.ChromeCustomization",
        ViewControllerFactory.class, getClass().getClassLoader());
  }

  /**
   * getBindings is left empty because the constructor takes no arguments. All twenty dependencies
   * go into injectMembersBindings, because they are delivered into fields after construction. A
   * dependency left out here would not be reported to the graph for linking and checking.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_articleEvents);
    injectMembersBindings.add(_bannerEvents);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_fontUtils);
    injectMembersBindings.add(_chromeCustomization);
  }

  /**
   * The instance is fully wired before it is returned, so a caller never sees a factory with null
   * service fields.
   */
  @Override
  public ViewControllerFactory get()
  {
    ViewControllerFactory result = new ViewControllerFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Each get() asks the graph for that dependency, which may build it or return an instance the
   * graph already holds. The assignments reach the target's fields directly, which works only
   * because those fields are package-private and this adapter is in the same package. Making any
   * of them private, or renaming one, breaks this method.
   */
  @Override
  public void injectMembers(ViewControllerFactory object)
  {
    object._signalFactory = _signalFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._deviceUtils = _deviceUtils.get();
    object._viewFactory = _viewFactory.get();
    object._networkUtils = _networkUtils.get();
    object._collectionEvents = _collectionEvents.get();
    object._articleEvents = _articleEvents.get();
    object._bannerEvents = _bannerEvents.get();
    object._referralMetrics = _referralMetrics.get();
    object._entitlementService = _entitlementService.get();
    object._authenticationModel = _authenticationModel.get();
    object._preferencesService = _preferencesService.get();
    object._purgeManager = _purgeManager.get();
    object._searchEvents = _searchEvents.get();
    object._pinManager = _pinManager.get();
    object._fontUtils = _fontUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
  }
}
