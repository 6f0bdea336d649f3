package com.bosch.kitchenexperience.droid.model.joins;

import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Dependency-injection static fields class for {@link CollectionElement}. This class handles the
 * initialization of all injected static fields.
 */
public final class CollectionElement$$StaticInjection extends StaticInjection
{
    /**
     * Resolved in attach() by the PersistenceManager class name.
     */
    private Binding<PersistenceManager> _persistenceManager;

    /**
     * Requesting bindings for injected static fields.
     * 
     * @param linker Dependency-injection class linker
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        this._persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.persistence.PersistenceManager", CollectionElement.class, getClass().getClassLoader());
    }

    /**
     * Injects the static fields of the {@link CollectionElement} class.
     */
    @Override
    public void inject()
    {
        // Must run before the first CollectionElement.getDao() call, which uses this static field
        // to create the DAO.
        CollectionElement._persistenceManager = this._persistenceManager.get();
    }

}
