package com.bosch.kitchenexperience.droid.model.joins;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dependency-injection binding for {@link DynamicBannerSharedResource}. This class handles the
 * initialization and injection of all injected members.
 */
public final class DynamicBannerSharedResource$$InjectAdapter extends Binding<DynamicBannerSharedResource>
    implements MembersInjector<DynamicBannerSharedResource>, Provider<DynamicBannerSharedResource>
{
    /**
     * This class declares no injected fields of its own, so only the superclass's members binding
     * is needed.
     */
    private Binding<DynamicContentSharedResource> supertype;

    /**
     * Basic constructor, registering the binding keys for {@link DynamicBannerSharedResource}.
     */
    public DynamicBannerSharedResource$$InjectAdapter()
    {
        super("com.bosch.kitchenexperience.droid.model.joins.DynamicBannerSharedResource", "members/com.bosch.kitchenexperience.droid.model.joins.DynamicBannerSharedResource", false, DynamicBannerSharedResource.class);
    }

    /**
     * Requesting bindings for injected members.
     * 
     * @param linker Dependency-injection class linker
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // Requests the members-only key, so the superclass binding fills fields on an existing
        // object instead of creating a new one.
        supertype = (Binding<DynamicContentSharedResource>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.model.joins.DynamicContentSharedResource", DynamicBannerSharedResource.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Adding all dependencies to current object.
     * 
     * @param getBindings Bindings required to provide an instance
     * @param injectMembersBindings Bindings required to inject members
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(supertype);
    }

    /**
     * Creates a new instance and injects its members.
     */
    @Override
    public DynamicBannerSharedResource get()
    {
        // Builds the instance with the ORMLite constructor and then injects the inherited fields.
        DynamicBannerSharedResource result = new DynamicBannerSharedResource();
        injectMembers(result);
        return result;
    }

    /**
     * Actual injection will be invoked by members injector or children on request.
     */
    @Override
    public void injectMembers(DynamicBannerSharedResource object)
    {
        // All injection is delegated to the DynamicContentSharedResource binding.
        supertype.injectMembers(object);
    }

}
