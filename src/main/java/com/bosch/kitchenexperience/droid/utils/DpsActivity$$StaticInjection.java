/*
 * Static injection for DpsActivity: attach requests the SignalFactory binding and inject stores
 * its instance in the static DpsActivity._signalFactory. This must run before any DpsActivity is
 * constructed, because the constructor calls createSignal on that field.
 */
package com.bosch.kitchenexperience.droid.utils;

import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class DpsActivity$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  public DpsActivity$$StaticInjection() {
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", DpsActivity.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    DpsActivity._signalFactory = _signalFactory.get();
  }
}
