package com.bosch.kitchenexperience.droid.utils;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<SharedResourceUtils>} which is used to inject instances of the
 * {@code SharedResourceUtils} class. Injects any dependencies and invokes any
 * {@code @Inject}-annotated constructors when the target instance is first retrieved.
 */
public final class SharedResourceUtils$$InjectAdapter extends Binding<SharedResourceUtils> implements Provider<SharedResourceUtils> {
  /**
   * Dagger binding for the constructor's only dependency, resolved in attach before get is called.
   */
  private Binding<SettingsService> settingsService;

  public SharedResourceUtils$$InjectAdapter() {
    // Provider key, members key, singleton flag true (matching @Singleton), then the bound class.
    super("com.bosch.kitchenexperience.droid.utils.SharedResourceUtils", "members/com.bosch.kitchenexperience.droid.utils.SharedResourceUtils", true, SharedResourceUtils.class);
  }
  @Override
  public void attach(Linker linker) {
    settingsService = (Binding<SettingsService>) linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService", SharedResourceUtils.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(settingsService);
  }
  @Override
  public SharedResourceUtils get() {
    // A new instance per call; singleton caching is handled by the binding framework because of
    // the flag above.
    SharedResourceUtils result = new SharedResourceUtils(settingsService.get());
    return result;
  }
}
