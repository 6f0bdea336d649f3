/*
 * Dagger binding that provides a SignalingArrayList through its no-argument constructor. Because
 * the singleton flag is false, each get builds a new list. That constructor needs the static
 * SignalFactory to be injected already.
 */
package com.bosch.kitchenexperience.droid.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a constructor injection of something.
 */
public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {
  public SignalingArrayList$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.signal.collection.SignalingArrayList<E>", "members/com.bosch.kitchenexperience.droid.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
  }

  @Override
  public SignalingArrayList get() {
    SignalingArrayList result = new SignalingArrayList();
    return result;
  }
}
