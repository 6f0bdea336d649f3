/*
 * Supplies new LayoutCardTemplate instances for Dagger by calling the package-private no-arg
 * constructor, which marks each one as already persisted; nothing is injected per instance because
 * its only injected field is static.
 */
package com.bosch.kitchenexperience.droid.model.joins;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that provides {@link LayoutCardTemplate} instances.
 * 
 */
public final class LayoutCardTemplate$$InjectAdapter extends Binding<LayoutCardTemplate> implements Provider<LayoutCardTemplate> {

    public LayoutCardTemplate$$InjectAdapter()
    {
        super("com.bosch.kitchenexperience.droid.model.joins.LayoutCardTemplate", "members/com.bosch.kitchenexperience.droid.model.joins.LayoutCardTemplate", false, 
    		LayoutCardTemplate.class);
    }

    @Override
    public LayoutCardTemplate get() {
        final LayoutCardTemplate result = new LayoutCardTemplate();
        return result;
    }

}
