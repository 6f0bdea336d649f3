/*
 * Lets Dagger create BindingsFactory, registering it under the class name as its provide key and
 * under a matching members key.
 */
package com.bosch.kitchenexperience.droid.content.overlays.binding;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BindingsFactory$$InjectAdapter extends Binding<BindingsFactory>
    implements Provider<BindingsFactory> {

  public BindingsFactory$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.content.overlays.binding.BindingsFactory", "members/com.bosch.kitchenexperience.droid.content.overlays.binding.BindingsFactory", true, BindingsFactory.class);
  }

  @Override
  public BindingsFactory get() {
    // Each get() call builds a new instance through the no-argument constructor.
    BindingsFactory result = new BindingsFactory();
    return result;
  }


}
