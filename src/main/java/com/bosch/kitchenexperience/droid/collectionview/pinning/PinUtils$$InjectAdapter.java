/*
 * Dagger binding that creates PinUtils through constructor injection. attach resolves the
 * SettingsService and BitmapFactory bindings that get passes to the constructor, so attach must
 * run before get. getDependencies lists both as get-time dependencies and adds no
 * members-injection dependencies.
 */
package com.bosch.kitchenexperience.droid.collectionview.pinning;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.image.BitmapFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PinUtils$$InjectAdapter extends Binding<PinUtils> implements Provider<PinUtils> {
    private Binding<BitmapFactory> bitmapFactory;
    private Binding<SettingsService> settingsService;

    public PinUtils$$InjectAdapter() {
        // The true flag marks the binding as a singleton, which matches @Singleton on PinUtils, so
        // one shared instance is kept.
        super("com.bosch.kitchenexperience.droid.collectionview.pinning.PinUtils", "members/com.bosch.kitchenexperience.droid.collectionview.pinning.PinUtils", true, PinUtils.class);
    }

    public void attach(Linker linker) {
        this.settingsService = (Binding) linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService", PinUtils.class, getClass().getClassLoader());
        this.bitmapFactory = (Binding) linker.requestBinding("com.bosch.kitchenexperience.droid.image.BitmapFactory", PinUtils.class, getClass().getClassLoader());
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(this.settingsService);
        getBindings.add(this.bitmapFactory);
    }

    public PinUtils get() {
        return new PinUtils(this.settingsService.get(), this.bitmapFactory.get());
    }
}
