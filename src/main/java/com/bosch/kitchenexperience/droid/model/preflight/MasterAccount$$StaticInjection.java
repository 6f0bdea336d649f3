/*
 * Sets the static PersistenceManager field of MasterAccount. attach looks up the binding through
 * the Linker and inject assigns its instance, so attach must run first; MasterAccount.getDao reads
 * this field.
 */
package com.bosch.kitchenexperience.droid.model.preflight;

import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the {@code static} members of {@link MasterAccount}.
 */
public final class MasterAccount$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.persistence.PersistenceManager", MasterAccount.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    MasterAccount._persistenceManager = _persistenceManager.get();
  }

}
