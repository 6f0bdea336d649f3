/*
 * Dagger binding that provides a SignalingHashMap through its no-argument constructor. Because the
 * singleton flag is false, each get builds a new map. That constructor needs the static
 * SignalFactory injected beforehand.
 */
package com.bosch.kitchenexperience.droid.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a constructor injection of something.
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {
  public SignalingHashMap$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.signal.collection.SignalingHashMap<K, V>", "members/com.bosch.kitchenexperience.droid.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
  }

  @Override
  public SignalingHashMap get() {
    SignalingHashMap result = new SignalingHashMap();
    return result;
  }
}
