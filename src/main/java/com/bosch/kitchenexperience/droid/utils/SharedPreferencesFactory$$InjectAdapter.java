/*
 * Dagger binding that supplies SharedPreferencesFactory through its no-argument constructor; it
 * declares no dependencies of its own.
 */
package com.bosch.kitchenexperience.droid.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory> {

  public SharedPreferencesFactory$$InjectAdapter() {
    // The true flag marks the binding as singleton, so the graph reuses one instance rather than
    // calling get for every request.
    super("com.bosch.kitchenexperience.droid.utils.SharedPreferencesFactory", "members/com.bosch.kitchenexperience.droid.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  @Override
  public SharedPreferencesFactory get() {
    SharedPreferencesFactory result = new SharedPreferencesFactory();
    return result;
  }

}
