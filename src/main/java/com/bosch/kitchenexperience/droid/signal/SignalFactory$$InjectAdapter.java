/*
 * Dagger binding for SignalFactory whose get builds one through the public no-argument
 * constructor; the true flag registers the binding as a singleton, matching the class's @Singleton
 * annotation.
 */
package com.bosch.kitchenexperience.droid.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a constructor injection of something.
 */
public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {
  public SignalFactory$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.signal.SignalFactory", "members/com.bosch.kitchenexperience.droid.signal.SignalFactory", true, SignalFactory.class);
  }

  @Override
  public SignalFactory get() {
    SignalFactory result = new SignalFactory();
    return result;
  }
}
