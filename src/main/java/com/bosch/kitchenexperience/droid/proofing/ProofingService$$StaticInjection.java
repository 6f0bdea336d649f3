/*
 * Sets ProofingService's static ProofingUtils field from the graph. attach must run before inject,
 * and the field stays null until inject has run.
 */
package com.bosch.kitchenexperience.droid.proofing;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ProofingService$$StaticInjection extends StaticInjection {
    private Binding<ProofingUtils> _proofingUtils;

    @Override
    public void attach(Linker linker) {
        _proofingUtils = (Binding<ProofingUtils>) linker.requestBinding(
                "com.bosch.kitchenexperience.droid.proofing.ProofingUtils", ProofingService.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        ProofingService._proofingUtils = _proofingUtils.get();
    }
}
