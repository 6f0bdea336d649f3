/*
 * Sets DynamicBanner's static PersistenceManager through Dagger: attach requests the binding for
 * that class and inject stores the resolved manager in the static field, which getDao reads when
 * it first creates the banner DAO; inject must follow attach.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class DynamicBanner$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "com.bosch.kitchenexperience.droid.persistence.PersistenceManager", com.bosch.kitchenexperience.droid.model.DynamicBanner.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    com.bosch.kitchenexperience.droid.model.DynamicBanner._persistenceManager = _persistenceManager.get();
  }
}
