/*
 * Supplies Layout's static PersistenceManager. attach looks up its binding, and inject stores the
 * value in Layout._persistenceManager. Layout.getDao depends on that field being set before its
 * first call.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Layout$$StaticInjection extends StaticInjection {
   private Binding<PersistenceManager> _persistenceManager;

   @Override
   public void attach(Linker linker) {
      _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.persistence.PersistenceManager", Layout.class, getClass().getClassLoader());
   }

   @Override
   public void inject() {
      Layout._persistenceManager = _persistenceManager.get();
   }

}
