package com.bosch.kitchenexperience.droid.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<FontUtils>} implementation which satisfies
 * JIT bindings and runs annotation processors to create the object for this given class.
 */
public final class FontUtils$$InjectAdapter extends Binding<FontUtils> implements Provider<FontUtils> {

    public FontUtils$$InjectAdapter() {
        // Arguments are the provider key, the members key, the singleton flag from @Singleton, and
        // the class.
        super("com.bosch.kitchenexperience.droid.utils.FontUtils", "members/com.bosch.kitchenexperience.droid.utils.FontUtils", true, FontUtils.class);
    }

    /**
     * Returns the fully provisioned instance satisfying the contract for {@code Provider<FontUtils>}.
     */
    @Override
    public FontUtils get() {
        // The constructor sets all state itself, so no members injection follows.
        FontUtils result = new FontUtils();

        return result;
    }

}
