/*
 * Sets Collection's static PersistenceManager field. attach() resolves the binding by key, and
 * inject() then stores its instance.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Collection$$StaticInjection extends StaticInjection {

	private Binding<PersistenceManager> _persistenceManager;

	@Override
	public void attach(Linker linker) {
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.persistence.PersistenceManager", Collection.class, getClass().getClassLoader());
	}

	@Override
	public void inject() {
		// Collection.getDao() dereferences this field, so inject() must run before the first DAO
		// access.
		Collection._persistenceManager = _persistenceManager.get();
	}
}
