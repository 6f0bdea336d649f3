/*
 * Sets the static SignalFactory field of PreflightPublication: attach looks up the binding through
 * the Linker and inject assigns its instance. This must happen before any PreflightPublication is
 * built or deserialized, because init calls createSignal on that field.
 */
package com.bosch.kitchenexperience.droid.model.preflight;

import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the {@code static} members of {@link PreflightPublication}.
 */
public final class PreflightPublication$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", PreflightPublication.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    PreflightPublication._signalFactory = _signalFactory.get();
  }

}
