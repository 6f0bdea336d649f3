package com.bosch.kitchenexperience.droid.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Binding<com.bosch.kitchenexperience.droid.utils.TimeUtils> implementation which satisfies
 * JSR-330 injection requests for{@link com.bosch.kitchenexperience.droid.utils.TimeUtils} instances.
 * Annotate the {@link com.bosch.kitchenexperience.droid.utils.TimeUtils} with {@code @Inject}.
 */
public final  class TimeUtils$$InjectAdapter extends Binding<TimeUtils> implements Provider<TimeUtils> {

  /**
   * There are no dependencies, so attach and getDependencies are not overridden.
   */
  public TimeUtils$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.utils.TimeUtils", "members/com.bosch.kitchenexperience.droid.utils.TimeUtils", true, TimeUtils.class);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * Provider.get().
   */

  public TimeUtils get() {
    // The singleton flag passed to super makes Dagger cache this instance.
    TimeUtils result = new TimeUtils();
    return result;
  }

}
