/*
 * Supplies BackgroundExecutor through its no-argument constructor. The true flag marks the binding
 * singleton, so the graph shares one instance and its one thread pool rather than creating a pool
 * per request.
 */
package com.bosch.kitchenexperience.droid.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {
  public BackgroundExecutor$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", "members/com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
  }

  @Override
  public BackgroundExecutor get() {
    BackgroundExecutor result = new BackgroundExecutor();
    return result;
  }
}
