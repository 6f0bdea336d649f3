package com.bosch.kitchenexperience.droid.utils;

import android.content.res.Resources;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DeviceUtils>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 *
 * 
 *     Injecting injectable members
 * 
 */
public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils>
    implements MembersInjector<DeviceUtils>, Provider<DeviceUtils> {
  private Binding<Resources> _resources;
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;

  public DeviceUtils$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching @Singleton on DeviceUtils; keys
    // are the fully qualified class names.
    super("com.bosch.kitchenexperience.droid.utils.DeviceUtils", "members/com.bosch.kitchenexperience.droid.utils.DeviceUtils", true, DeviceUtils.class);
  }

  /**
   * Used internally link bindings/providers together at run time
   * according to their dependencies.  This method is called internally
   * by the Dagger framework and should not be called explicitly.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Keys are string class names, so renaming or moving a dependency class requires updating
    // these strings.
    _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService", DeviceUtils.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.PreferencesService", DeviceUtils.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.  This method is called internally by the Dagger framework
   * and should not be called explicitly.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go in the members set, because they are injected into fields and are not
    // constructor parameters.
    injectMembersBindings.add(_resources);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
  }

  /**
   * Used internally to create instances of
   * {@link DeviceUtils} as needed by
   * Dagger to satisfy a dependency.
   */
  @Override public DeviceUtils get() {
    // Construction uses the no-arg @Inject constructor; the fields stay null until injectMembers
    // runs.
    DeviceUtils result = new DeviceUtils();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code Inject} annotated fields in the given instance,
   * satisfying the dependencies of {@code DeviceUtils}.  This method can be called explicitly if an
   * instance of this {@code DeviceUtils} is created without using Dagger.
   */
  @Override public void injectMembers(DeviceUtils object) {
    object._resources = _resources.get();
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
  }
}
