/*
 * Supplies DpsDownloadRunnableFactory by calling its no-argument constructor; it declares no
 * dependencies and has no attach step, since the factory has no injected fields.
 */
package com.bosch.kitchenexperience.droid.downloadmanager;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DpsDownloadRunnableFactory$$InjectAdapter
        extends Binding<DpsDownloadRunnableFactory>
        implements Provider<DpsDownloadRunnableFactory> {

    public DpsDownloadRunnableFactory$$InjectAdapter() {
        super("com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadRunnableFactory", "members/com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadRunnableFactory", true, DpsDownloadRunnableFactory.class);
    }

    @Override
    public DpsDownloadRunnableFactory get() {
        // Create the object
        DpsDownloadRunnableFactory result = new DpsDownloadRunnableFactory();

        return result;
    }

}
