package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A class that injects static fields annotated with {@code @Inject}.
 * 
 * This class is instantiated by Dagger. It creates bindings for each field, looks up their
 * dependencies, and injects them when its methods on this are invoked.
 */
public final class SharedResource$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;
  private Binding<PersistenceManager> _persistenceManager;

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // SharedResource is given as the requester of both bindings.
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", com.bosch.kitchenexperience.droid.model.SharedResource.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.bosch.kitchenexperience.droid.persistence.PersistenceManager", com.bosch.kitchenexperience.droid.model.SharedResource.class, getClass().getClassLoader());
  }

  /**
   * Injects any {@code @Inject} annotated static fields.
   * 
   * Called whenever our object graph needs to ensure that
   * its fields have been injected.
   */
  @Override
  public void inject() {
    // Must run before any SharedResource is constructed: the constructors call
    // _signalFactory.createSignal() and getDao() uses _persistenceManager.
    com.bosch.kitchenexperience.droid.model.SharedResource._signalFactory = _signalFactory.get();
    com.bosch.kitchenexperience.droid.model.SharedResource._persistenceManager = _persistenceManager.get();
  }
}
