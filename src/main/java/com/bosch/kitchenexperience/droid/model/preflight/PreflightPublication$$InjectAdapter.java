/*
 * Injects the four instance dependencies of PreflightPublication: entity factory, network
 * executor, settings service and HTTP helpers. attach resolves each binding through the Linker,
 * and getDependencies reports all four as members-injection dependencies. injectMembers copies
 * their instances into the fields. There is no provider, so the graph only injects objects built
 * elsewhere; PreflightPublication.init requests that injection on itself.
 */
package com.bosch.kitchenexperience.droid.model.preflight;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.NetworkExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that injects the members of {@link PreflightPublication}.
 */
public final class PreflightPublication$$InjectAdapter extends Binding<PreflightPublication>
    implements MembersInjector<PreflightPublication> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<NetworkExecutor> _netExecutor;
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;

  public PreflightPublication$$InjectAdapter() {
    // The null provide key means the graph cannot create instances. Only the "members/" key is
    // registered, which matches the missing Provider interface and get method.
    super(null, "members/com.bosch.kitchenexperience.droid.model.preflight.PreflightPublication", false, PreflightPublication.class);
  }

  @Override public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.model.factory.EntityFactory", PreflightPublication.class, getClass().getClassLoader());
    _netExecutor = (Binding<NetworkExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.NetworkExecutor", PreflightPublication.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService", PreflightPublication.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.HttpUtils", PreflightPublication.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_netExecutor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
  }

  /**
   * Must follow attach, since each field is read from a binding that attach stored.
   */
  @Override public void injectMembers(PreflightPublication object) {
    object._entityFactory = _entityFactory.get();
    object._netExecutor = _netExecutor.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
  }

}
