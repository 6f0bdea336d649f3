package com.bosch.kitchenexperience.droid.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<StorageLocationFactory>} which is used to inject instances of the
 * {@code StorageLocationFactory} class. Injects any dependencies and invokes any
 * {@code @Inject}-annotated constructors when the target instance is first retrieved.
 */
public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory> implements Provider<StorageLocationFactory> {

  public StorageLocationFactory$$InjectAdapter() {
    // Singleton flag true matches @Singleton on the factory; it has no dependencies, so no attach
    // is needed.
    super("com.bosch.kitchenexperience.droid.utils.StorageLocationFactory", "members/com.bosch.kitchenexperience.droid.utils.StorageLocationFactory", true, StorageLocationFactory.class);
  }
  @Override
  public StorageLocationFactory get() {
    StorageLocationFactory result = new StorageLocationFactory();
    return result;
  }
}
