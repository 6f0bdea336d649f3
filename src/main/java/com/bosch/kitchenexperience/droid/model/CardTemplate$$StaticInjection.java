/*
 * Fills CardTemplate's static _persistenceManager: attach resolves the PersistenceManager binding,
 * and inject, which needs attach first, stores its instance in the static field that
 * CardTemplate.getDao uses to create its DAO.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CardTemplate$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.persistence.PersistenceManager", CardTemplate.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    CardTemplate._persistenceManager = _persistenceManager.get();
  }
}
