/*
 * Fills the static PersistenceManager field of FilteredCollectionData through Dagger static
 * injection: attach asks the linker for the PersistenceManager binding, and inject then copies its
 * value into the static field, so attach has to run before inject.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FilteredCollectionData$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.persistence.PersistenceManager", FilteredCollectionData.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    FilteredCollectionData._persistenceManager = _persistenceManager.get();
  }
}
