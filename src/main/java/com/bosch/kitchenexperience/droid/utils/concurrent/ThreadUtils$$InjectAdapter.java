/*
 * Supplies ThreadUtils through its no-argument constructor, as a singleton per the true flag. Its
 * UI handler and runnable map are static, so every instance shares them anyway.
 */
package com.bosch.kitchenexperience.droid.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {
  public ThreadUtils$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", "members/com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
  }

  @Override
  public ThreadUtils get() {
    ThreadUtils result = new ThreadUtils();
    return result;
  }
}
