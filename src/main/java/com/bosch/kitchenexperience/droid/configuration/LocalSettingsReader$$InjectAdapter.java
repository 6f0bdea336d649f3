/*
 * Provides LocalSettingsReader to Dagger 1 through constructor injection. attach resolves the
 * Context binding, and get passes that binding's value to the constructor. The class implements
 * only Provider, not MembersInjector, because LocalSettingsReader has no injected fields.
 */
package com.bosch.kitchenexperience.droid.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<LocalSettingsReader>} implementation which satisfies JIT
 * bindings in Dagger.
 * 
 * Generated automatically.
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader> implements Provider<LocalSettingsReader> {

    /**
     * A binding to the declared ctor.
     */
    private Binding<Context> context;

    /**
     * Creates a new {@code Binding<LocalSettingsReader>}.
     */
    public LocalSettingsReader$$InjectAdapter() {
        super("com.bosch.kitchenexperience.droid.configuration.LocalSettingsReader",
                "members/com.bosch.kitchenexperience.droid.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", LocalSettingsReader.class, getClass().getClassLoader());
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Context is a constructor argument, so it is listed among the provision dependencies
        // rather than the members-injection ones.
        getBindings.add(context);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public LocalSettingsReader get() {
        // No injectMembers step follows construction; attach must already have set the context
        // binding.
        LocalSettingsReader result = new LocalSettingsReader(context.get());
        return result;
    }

}
