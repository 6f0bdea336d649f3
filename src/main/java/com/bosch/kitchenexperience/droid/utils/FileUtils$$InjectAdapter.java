package com.bosch.kitchenexperience.droid.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<FileUtils>} implementation which satisfies
 * JIT bindings and runs annotation processors to create the object for this given class.
 */
public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils> {

    public FileUtils$$InjectAdapter() {
        // Arguments are the provider key, the members key, the singleton flag from @Singleton, and
        // the class.
        super("com.bosch.kitchenexperience.droid.utils.FileUtils", "members/com.bosch.kitchenexperience.droid.utils.FileUtils", true, FileUtils.class);
    }

    /**
     * Returns the fully provisioned instance satisfying the contract for {@code Provider<FileUtils>}.
     */
    @Override
    public FileUtils get() {
        // FileUtils has no injected fields, so there is no attach or injectMembers step.
        FileUtils result = new FileUtils();

        return result;
    }

}
