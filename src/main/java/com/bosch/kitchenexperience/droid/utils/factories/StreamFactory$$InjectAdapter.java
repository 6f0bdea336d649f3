/*
 * Provides StreamFactory to Dagger through its no-argument constructor, with no dependencies to
 * link; the true flag makes the binding a singleton.
 */
package com.bosch.kitchenexperience.droid.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {

  public StreamFactory$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.utils.factories.StreamFactory", "members/com.bosch.kitchenexperience.droid.utils.factories.StreamFactory", true, StreamFactory.class);
  }

  @Override
  public StreamFactory get() {
    StreamFactory result = new StreamFactory();
    return result;
  }
}
