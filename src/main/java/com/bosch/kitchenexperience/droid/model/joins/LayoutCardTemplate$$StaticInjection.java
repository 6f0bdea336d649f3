/*
 * Fills the static PersistenceManager field of LayoutCardTemplate that its getDao relies on.
 * attach requests the binding from the linker and inject then writes its value, so attach must
 * come first. inject must also run before any getDao call that has to create the DAO.
 */
package com.bosch.kitchenexperience.droid.model.joins;

import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Dagger static injector for the {@link PersistenceManager} field of {@link LayoutCardTemplate}.
 * 
 */
public final class LayoutCardTemplate$$StaticInjection extends StaticInjection
{
	private Binding<PersistenceManager> _persistenceManager;

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_persistenceManager = (Binding<PersistenceManager>)linker.requestBinding(
				       "com.bosch.kitchenexperience.droid.persistence.PersistenceManager", LayoutCardTemplate.class, getClass().getClassLoader());
	}

	@Override
	public void inject()
	{
		LayoutCardTemplate._persistenceManager = _persistenceManager.get();
	}		
}
