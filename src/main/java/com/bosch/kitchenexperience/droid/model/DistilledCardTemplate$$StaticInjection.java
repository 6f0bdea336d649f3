/*
 * Fills DistilledCardTemplate's static SignalFactory field through Dagger: attach asks the linker
 * for the SignalFactory binding on behalf of that class, and inject later copies the resolved
 * factory into the static field, so attach must run first.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class DistilledCardTemplate$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
        "com.bosch.kitchenexperience.droid.signal.SignalFactory", com.bosch.kitchenexperience.droid.model.DistilledCardTemplate.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    com.bosch.kitchenexperience.droid.model.DistilledCardTemplate._signalFactory = _signalFactory.get();
  }
}
