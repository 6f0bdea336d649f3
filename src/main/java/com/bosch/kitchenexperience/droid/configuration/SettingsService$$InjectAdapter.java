/*
 * Lets the dependency-injection framework build SettingsService: attach looks up one binding per
 * constructor dependency by its fully qualified class-name key, getDependencies reports those
 * bindings so the graph can link and check them, and get reads a value from each binding and calls
 * the constructor. attach has to run before get, because every binding field stays null until
 * then.
 */
package com.bosch.kitchenexperience.droid.configuration;

import com.bosch.kitchenexperience.droid.utils.BackdoorUtils;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A class used by Dagger to inject the dependencies of SettingsService.
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService> implements Provider<SettingsService> {
  /**
   * One field per SettingsService constructor parameter, each filled by attach and read by get.
   */
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;
  private Binding<BackdoorUtils> backdoorUtils;
  private Binding<ConfigurationService> configurationService;
  private Binding<HttpUtils> httpUtils;
  private Binding<PreferencesService> preferencesService;

  public SettingsService$$InjectAdapter() {
    // The first key is used when SettingsService is requested as a dependency, and the second for
    // members injection. The true flag marks the binding as a singleton, in line with the
    // @Singleton annotation on SettingsService.
    super("com.bosch.kitchenexperience.droid.configuration.SettingsService", "members/com.bosch.kitchenexperience.droid.configuration.SettingsService", true, SettingsService.class);
  }

  @Override public void attach(Linker linker) {
    // Each request names SettingsService.class as the requiring type and passes this adapter's
    // class loader, so a key that cannot be resolved is reported against SettingsService.
    localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.LocalSettingsReader", SettingsService.class, getClass().getClassLoader());
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", SettingsService.class, getClass().getClassLoader());
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.NetworkUtils", SettingsService.class, getClass().getClassLoader());
    backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.BackdoorUtils", SettingsService.class, getClass().getClassLoader());
    configurationService = (Binding<ConfigurationService>) linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.ConfigurationService", SettingsService.class, getClass().getClassLoader());
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.HttpUtils", SettingsService.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.PreferencesService", SettingsService.class, getClass().getClassLoader());
  }

  /**
   * All seven bindings are constructor arguments, so they all go into getBindings;
   * injectMembersBindings is left empty because nothing is injected into fields.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
    getBindings.add(backdoorUtils);
    getBindings.add(configurationService);
    getBindings.add(httpUtils);
    getBindings.add(preferencesService);
  }

  @Override public SettingsService get() {
    // The arguments must stay in the same order as the SettingsService constructor parameters, and
    // each call creates a new instance.
    SettingsService result = new SettingsService(localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get(), backdoorUtils.get(), configurationService.get(), httpUtils.get(), preferencesService.get());
    return result;
  }

}
