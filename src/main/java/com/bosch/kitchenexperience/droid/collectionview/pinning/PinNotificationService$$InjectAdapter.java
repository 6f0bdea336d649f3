/*
 * Dagger binding that builds a PinNotificationService with its no-argument constructor and then
 * fills its PinManager field. attach must run first, because it resolves the PinManager binding
 * that injectMembers reads. getDependencies reports that binding as a members-injection dependency
 * only.
 */
package com.bosch.kitchenexperience.droid.collectionview.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PinNotificationService$$InjectAdapter extends Binding<PinNotificationService> implements MembersInjector<PinNotificationService>, Provider<PinNotificationService> {
    private Binding<PinManager> _pinManager;

    public PinNotificationService$$InjectAdapter() {
        // The false flag marks this binding as not a singleton, so each get call creates a new
        // instance.
        super("com.bosch.kitchenexperience.droid.collectionview.pinning.PinNotificationService", "members/com.bosch.kitchenexperience.droid.collectionview.pinning.PinNotificationService", false, PinNotificationService.class);
    }

    public void attach(Linker linker) {
        this._pinManager = (Binding) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager", PinNotificationService.class, getClass().getClassLoader());
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._pinManager);
    }

    public PinNotificationService get() {
        PinNotificationService result = new PinNotificationService();
        injectMembers(result);
        return result;
    }

    public void injectMembers(PinNotificationService object) {
        object._pinManager = this._pinManager.get();
    }
}
