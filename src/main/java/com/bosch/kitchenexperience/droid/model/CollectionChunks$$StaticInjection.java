/*
 * Holds the SignalFactory needed by the static CollectionChunks._signalFactory field: attach asks
 * the linker for its binding, and inject then copies the bound instance into that static field, so
 * attach must run before inject.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CollectionChunks$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", CollectionChunks.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    com.bosch.kitchenexperience.droid.model.CollectionChunks._signalFactory = _signalFactory.get();
  }
}
