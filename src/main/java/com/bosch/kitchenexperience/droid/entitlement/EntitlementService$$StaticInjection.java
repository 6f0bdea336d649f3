/*
 * Sets the static _persistenceManager field of EntitlementService. attach requests the
 * PersistenceManager binding, and inject then stores its instance. inject fails unless attach has
 * run first.
 */
package com.bosch.kitchenexperience.droid.entitlement;

import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * See EntitlementService class for details.
 */
public final class EntitlementService$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.persistence.PersistenceManager", EntitlementService.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    EntitlementService._persistenceManager = _persistenceManager.get();
  }
}
