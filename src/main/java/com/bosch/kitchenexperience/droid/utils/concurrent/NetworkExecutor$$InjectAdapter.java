/*
 * Supplies NetworkExecutor through its no-argument constructor. The true flag marks it singleton,
 * so all network tasks share the one five-thread pool that constructor creates.
 */
package com.bosch.kitchenexperience.droid.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class NetworkExecutor$$InjectAdapter extends Binding<NetworkExecutor> implements Provider<NetworkExecutor> {
  public NetworkExecutor$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.utils.concurrent.NetworkExecutor", "members/com.bosch.kitchenexperience.droid.utils.concurrent.NetworkExecutor", true, NetworkExecutor.class);
  }

  @Override
  public NetworkExecutor get() {
    NetworkExecutor result = new NetworkExecutor();
    return result;
  }
}
