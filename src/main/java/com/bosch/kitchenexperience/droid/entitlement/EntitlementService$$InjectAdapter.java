/*
 * Creates and fills EntitlementService objects for the Dagger graph. attach asks the Linker for
 * one binding per dependency; getDependencies reports them in two groups; get calls the
 * four-argument constructor and then injectMembers sets eight fields. The binding fields stay null
 * until attach has run, so attach must come before get, injectMembers or getDependencies.
 */
package com.bosch.kitchenexperience.droid.entitlement;

import com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.purchasing.PurchasingService;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.SharedPreferencesFactory;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * See EntitlementService class for details.
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService>
    implements MembersInjector<EntitlementService>, Provider<EntitlementService> {
  /**
   * The first four bindings supply the constructor arguments, in this order; the other eight
   * supply fields of EntitlementService that are set after construction.
   */
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<SharedPreferencesFactory> sharedPreferencesFactoryBinding;
  private Binding<NetworkUtils> networkUtilsBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<HttpUtils> httpUtilsBinding;
  private Binding<EntitlementParser> entitlementParserBinding;
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<DirectEntitlementService> directEntitlementServiceBinding;
  private Binding<BackgroundExecutor> backgroundExecutorBinding;
  private Binding<EntityFactory> entityFactoryBinding;
  private Binding<PurchasingService> purchasingServiceBinding;
  private Binding<AnalyticsTracker> analyticsTrackerBinding;

  public EntitlementService$$InjectAdapter() {
    // The first key names the type for providing instances and the second, with the "members/"
    // prefix, names it for field injection. The true flag marks the binding as a singleton,
    // matching @Singleton on EntitlementService.
    super("com.bosch.kitchenexperience.droid.entitlement.EntitlementService", "members/com.bosch.kitchenexperience.droid.entitlement.EntitlementService", true, EntitlementService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request is keyed by the dependency's fully qualified class name, so renaming or moving
    // one of those classes means changing its string here. EntitlementService.class is passed as
    // the type that needs it, and this adapter's class loader is used to find it.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", EntitlementService.class, getClass().getClassLoader());
    sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.SharedPreferencesFactory", EntitlementService.class, getClass().getClassLoader());
    networkUtilsBinding = (Binding<NetworkUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.NetworkUtils", EntitlementService.class, getClass().getClassLoader());
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService", EntitlementService.class, getClass().getClassLoader());
    httpUtilsBinding = (Binding<HttpUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.HttpUtils", EntitlementService.class, getClass().getClassLoader());
    entitlementParserBinding = (Binding<EntitlementParser>) linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementParser", EntitlementService.class, getClass().getClassLoader());
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DeviceUtils", EntitlementService.class, getClass().getClassLoader());
    directEntitlementServiceBinding = (Binding<DirectEntitlementService>) linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.DirectEntitlementService", EntitlementService.class, getClass().getClassLoader());
    backgroundExecutorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", EntitlementService.class, getClass().getClassLoader());
    entityFactoryBinding = (Binding<EntityFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.model.factory.EntityFactory", EntitlementService.class, getClass().getClassLoader());
    purchasingServiceBinding = (Binding<PurchasingService>) linker.requestBinding("com.bosch.kitchenexperience.droid.purchasing.PurchasingService", EntitlementService.class, getClass().getClassLoader());
    analyticsTrackerBinding = (Binding<AnalyticsTracker>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker", EntitlementService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor dependencies go into getBindings and field dependencies into
    // injectMembersBindings, the same split that get and injectMembers use.
    getBindings.add(signalFactoryBinding);
    getBindings.add(sharedPreferencesFactoryBinding);
    getBindings.add(networkUtilsBinding);
    getBindings.add(settingsServiceBinding);
    injectMembersBindings.add(httpUtilsBinding);
    injectMembersBindings.add(entitlementParserBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(directEntitlementServiceBinding);
    injectMembersBindings.add(backgroundExecutorBinding);
    injectMembersBindings.add(entityFactoryBinding);
    injectMembersBindings.add(purchasingServiceBinding);
    injectMembersBindings.add(analyticsTrackerBinding);
  }

  @Override
  public EntitlementService get() {
    // The EntitlementService constructor runs before injectMembers, so only these four arguments
    // and static state are set while it runs. It already adds a network-change handler, reads
    // preferences and may call setProjectId at that point.
    EntitlementService result = new EntitlementService(signalFactoryBinding.get(), sharedPreferencesFactoryBinding.get(), networkUtilsBinding.get(), settingsServiceBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementService object) {
    // Writes straight to fields declared without private. This adapter therefore has to stay in
    // EntitlementService's package, and those fields must stay non-private.
    object._httpUtils = httpUtilsBinding.get();
    object._entitlementParser = entitlementParserBinding.get();
    object._deviceUtils = deviceUtilsBinding.get();
    object._directEntitlementService = directEntitlementServiceBinding.get();
    object._backgroundExecutor = backgroundExecutorBinding.get();
    object._entityFactory = entityFactoryBinding.get();
    object._purchasingService = purchasingServiceBinding.get();
    object._analyticsTracker = analyticsTrackerBinding.get();
  }
}
