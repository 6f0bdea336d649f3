/*
 * Supplies the static persistence manager shared by all UnversionedReference objects, which getDao
 * needs to create its DAO on first use. attach must resolve the binding before inject assigns it.
 */
package com.bosch.kitchenexperience.droid.model.joins;

import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class UnversionedReference$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @SuppressWarnings ("unchecked")
  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.persistence.PersistenceManager", UnversionedReference.class,
        getClass().getClassLoader());
  }

  @Override public void inject() {
    UnversionedReference._persistenceManager = _persistenceManager.get();
  }
}
