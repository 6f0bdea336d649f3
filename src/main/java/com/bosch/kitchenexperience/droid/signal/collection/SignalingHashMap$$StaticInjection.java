/*
 * Dagger static injection for SignalingHashMap: attach asks the linker for the SignalFactory
 * binding, and inject stores the provided factory in the map's static field. attach must run
 * first, and inject must run before any map is constructed.
 */
package com.bosch.kitchenexperience.droid.signal.collection;

import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding representing field and methods injections of something.
 */
public final class SignalingHashMap$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  public SignalingHashMap$$StaticInjection() {
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", SignalingHashMap.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    SignalingHashMap._signalFactory = _signalFactory.get();
  }
}
