/*
 * Fills Entitlement's static persistence manager for Dagger: attach requests the
 * PersistenceManager binding from the linker, and inject copies its instance into the static
 * field. attach must run before inject, and inject must run before Entitlement.getDao is first
 * called.
 */
package com.bosch.kitchenexperience.droid.entitlement;

import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A class which injects static fields of {@link com.bosch.kitchenexperience.droid.entitlement.Entitlement}.
 *
 * Do not modify this file!
 *
 */
public final class Entitlement$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.bosch.kitchenexperience.droid.persistence.PersistenceManager", Entitlement.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    Entitlement._persistenceManager = _persistenceManager.get();
  }
}
