/*
 * Dagger binding that creates ProofingUtils with its no-argument constructor and has no members to
 * inject. The true flag marks it as a singleton, matching @Singleton, so the graph keeps a single
 * instance.
 */
package com.bosch.kitchenexperience.droid.proofing;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@link Binding} to inject an instance of {@link ProofingUtils} by Dagger.
 */
public final class ProofingUtils$$InjectAdapter extends Binding<ProofingUtils> implements Provider<ProofingUtils> {

    public ProofingUtils$$InjectAdapter() {
        super("com.bosch.kitchenexperience.droid.proofing.ProofingUtils", "members/com.bosch.kitchenexperience.droid.proofing.ProofingUtils", true, ProofingUtils.class);
    }

    @Override
    public ProofingUtils get() {
        ProofingUtils result = new ProofingUtils();
        return result;
    }
}
