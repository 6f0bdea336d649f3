/*
 * Lets Dagger supply ContentLifecycleDelegateFactory by calling its no-argument constructor.
 */
package com.bosch.kitchenexperience.droid.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger injection adapter for the {@link ContentLifecycleDelegateFactory}.
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter
        extends Binding<ContentLifecycleDelegateFactory>
        implements Provider<ContentLifecycleDelegateFactory>
{
    public ContentLifecycleDelegateFactory$$InjectAdapter() {
        // Passes the provider key, the members-injection key, true to mark the binding as a
        // singleton in line with the factory's @Singleton, and the class itself.
        super(
                "com.bosch.kitchenexperience.droid.content.delegates.ContentLifecycleDelegateFactory",
                "members/com.bosch.kitchenexperience.droid.content.delegates.ContentLifecycleDelegateFactory",
                true,
                ContentLifecycleDelegateFactory.class
        );
    }

    @Override
    public ContentLifecycleDelegateFactory get() {
        // Nothing has to be resolved first, as the factory takes no constructor arguments and has
        // no fields.
        ContentLifecycleDelegateFactory result = new ContentLifecycleDelegateFactory();
        return result;
    }
}
