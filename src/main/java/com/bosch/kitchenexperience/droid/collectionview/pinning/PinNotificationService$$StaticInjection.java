/*
 * Dagger static injection for PinNotificationService. attach resolves the PinUtils binding, and
 * inject, which must run after attach, stores that instance in the service's static _pinUtils
 * field, which every instance and the static helpers share.
 */
package com.bosch.kitchenexperience.droid.collectionview.pinning;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PinNotificationService$$StaticInjection extends StaticInjection {
    private Binding<PinUtils> _pinUtils;

    public void attach(Linker linker) {
        this._pinUtils = (Binding) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.pinning.PinUtils", PinNotificationService.class, getClass().getClassLoader());
    }

    public void inject() {
        PinNotificationService._pinUtils = this._pinUtils.get();
    }
}
