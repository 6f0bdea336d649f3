/*
 * Dagger binding that builds ProofingService and fills its injected executor and device-utility
 * fields. The linker calls attach first to resolve both dependencies by key; getDependencies then
 * reports them, and get or injectMembers only work after attach has run.
 */
package com.bosch.kitchenexperience.droid.proofing;

import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} to inject an instance of {@link ProofingService} by Dagger.
 */
public final class ProofingService$$InjectAdapter extends Binding<ProofingService>
        implements MembersInjector<ProofingService>, Provider<ProofingService> {
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<BackgroundExecutor> _executor;

    public ProofingService$$InjectAdapter() {
        // The false flag marks the binding as not a singleton, so every get builds a new service
        // object.
        super("com.bosch.kitchenexperience.droid.proofing.ProofingService", "members/com.bosch.kitchenexperience.droid.proofing.ProofingService", false,
                ProofingService.class);
    }

    @Override
    public void attach(Linker linker) {
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
                "com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", ProofingService.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
                "com.bosch.kitchenexperience.droid.utils.DeviceUtils", ProofingService.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both go into the members-injection set because they are fields, not constructor
        // parameters.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_deviceUtils);
    }

    @Override
    public ProofingService get() {
        ProofingService result = new ProofingService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ProofingService object) {
        // Requires attach to have run; otherwise these binding fields are still null.
        object._executor = _executor.get();
        object._deviceUtils = _deviceUtils.get();
    }
}
