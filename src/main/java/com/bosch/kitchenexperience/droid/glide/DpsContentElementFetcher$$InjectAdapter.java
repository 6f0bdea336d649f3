/*
 * Injects the safe key generator into an existing DpsContentElementFetcher for the Dagger graph.
 * It offers members injection only, because the fetcher is built with a URL and injects itself
 * from its own constructor. attach must run before injectMembers so that the binding is resolved.
 */
package com.bosch.kitchenexperience.droid.glide;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * DpsContentElementFetcher InjectAdapter
 *
 */
public final class DpsContentElementFetcher$$InjectAdapter extends Binding<DpsContentElementFetcher> implements MembersInjector<DpsContentElementFetcher> {
    private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;

    public DpsContentElementFetcher$$InjectAdapter() {
        // A null provide key means the graph cannot create this type itself; it can only fill the
        // fields of an instance passed to inject.
        super(null, "members/com.bosch.kitchenexperience.droid.glide.DpsContentElementFetcher", false, DpsContentElementFetcher.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding("com.bosch.kitchenexperience.droid.glide.DpsSafeKeyGenerator", DpsContentElementFetcher.class,getClass().getClassLoader());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_safeKeyGenerator);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(DpsContentElementFetcher object) {
        object._safeKeyGenerator = _safeKeyGenerator.get();
    }
}
