/*
 * Dagger binding that builds PreferencesService. attach looks up the SharedPreferencesFactory
 * binding, and getDependencies reports it so the graph can link and check it. get then constructs
 * the service with that factory's instance, so attach has to run before get.
 */
package com.bosch.kitchenexperience.droid.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    // The true flag marks the binding as singleton, in line with the class's @Singleton
    // annotation.
    super("com.bosch.kitchenexperience.droid.utils.PreferencesService", "members/com.bosch.kitchenexperience.droid.utils.PreferencesService", true, PreferencesService.class);
  }

  @Override
  public void attach(Linker linker) {
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.SharedPreferencesFactory", PreferencesService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactory);
  }

  @Override
  public PreferencesService get() {
    PreferencesService result = new PreferencesService(sharedPreferencesFactory.get());
    return result;
  }

}
