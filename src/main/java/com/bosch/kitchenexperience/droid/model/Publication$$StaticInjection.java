/*
 * Fills Publication's static persistence manager from the Dagger graph. attach resolves the
 * binding, and inject, which must come after it, writes the instance into the static field that
 * getDao uses the first time it creates the DAO.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static dependency injection into the Publication class.
 */
public final class Publication$$StaticInjection extends StaticInjection 
{
	private Binding<PersistenceManager> _persistenceManager;

	@Override 
	public void attach(Linker linker) 
	{
		_persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.bosch.kitchenexperience.droid.persistence.PersistenceManager", Publication.class, getClass().getClassLoader());
	}

	@Override
	public void inject()
	{
		Publication._persistenceManager = _persistenceManager.get();
	}
}
