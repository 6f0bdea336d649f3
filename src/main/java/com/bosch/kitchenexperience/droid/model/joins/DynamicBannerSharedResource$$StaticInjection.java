package com.bosch.kitchenexperience.droid.model.joins;

import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Dependency-injection static fields class for {@link DynamicBannerSharedResource}. This class handles the
 * initialization of all injected static fields.
 */
public final class DynamicBannerSharedResource$$StaticInjection extends StaticInjection
{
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
        // Resolved in attach() by the PersistenceManager class name.
        this._persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.persistence.PersistenceManager", DynamicBannerSharedResource.class, getClass().getClassLoader());
    }

    /**
     * Injects the static fields of the {@link DynamicBannerSharedResource} class.
     */
    @Override
    public void inject()
    {
        // Must run before the first DynamicBannerSharedResource.getDao() call, which uses this
        // static field to create the DAO.
        DynamicBannerSharedResource._persistenceManager = this._persistenceManager.get();
    }

}
