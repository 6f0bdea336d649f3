package com.bosch.kitchenexperience.droid.utils;

import android.app.Application;

import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated using dagger's type adapter.
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
  /**
   * Bindings for the constructor arguments, resolved in attach.
   */
  private Binding<SignalFactory> signalFactory;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.utils.NetworkUtils", "members/com.bosch.kitchenexperience.droid.utils.NetworkUtils", true, NetworkUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", NetworkUtils.class, getClass().getClassLoader());
    app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class, getClass().getClassLoader());
  }

  /**
   * Used internally retrieve any other needed bindings. This is only necessary
   * when using a MembersInjector and should simply add any needed bindings to
   * the {@code Set<Binding<?>>} parameters.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor dependencies go into getBindings, because NetworkUtils has no injected
    // fields.
    getBindings.add(signalFactory);
    getBindings.add(app);
  }

  @Override
  public NetworkUtils get() {
    // Every call builds a new instance; @Singleton scoping is applied by the graph, not by this
    // adapter.
    NetworkUtils result = new NetworkUtils(signalFactory.get(), app.get());
    return result;
  }
}
