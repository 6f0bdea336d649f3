/*
 * Fills the ten injected fields of SettingsFragment for Dagger's runtime-linked object graph. The
 * constructor registers the binding under a provide key and a "members/" key. attach then asks the
 * Linker for one binding per dependency, looked up by fully qualified type name. getDependencies
 * reports all of those as members-injection dependencies, and injectMembers copies each binding's
 * get() result into the matching package-visible field. attach must run before get or
 * injectMembers, because the Binding fields stay null until then.
 */
package com.bosch.kitchenexperience.droid.library.settings;

import com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.push.PushService;
import com.bosch.kitchenexperience.droid.utils.AlertUtils;
import com.bosch.kitchenexperience.droid.utils.BackdoorUtils;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.FontUtils;
import com.bosch.kitchenexperience.droid.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * DI binding for SettingsFragment members
 */
public final class SettingsFragment$$InjectAdapter extends
        Binding<SettingsFragment> implements MembersInjector<SettingsFragment>,
        Provider<SettingsFragment> {
    private Binding<SettingsService> _settingsService;
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<BackdoorUtils> _backdoorUtils;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<PushService> _pushService;
    private Binding<AlertUtils> _alertUtils;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<FontUtils> _fontUtils;

    /**
     * The false argument marks this binding as not a singleton, so each get() call builds a fresh
     * fragment. SettingsFragment.class is passed as the requiring object.
     */
    public SettingsFragment$$InjectAdapter() {
        super("com.bosch.kitchenexperience.droid.library.settings.SettingsFragment",
                "members/com.bosch.kitchenexperience.droid.library.settings.SettingsFragment", false,
                SettingsFragment.class);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(final Linker linker) {
        // Keys are bare type names with no qualifier annotation, so each must match the key the
        // graph's module uses for that type. The requesting class and this adapter's class loader
        // go with every request.
        _settingsService = (Binding<SettingsService>) linker.requestBinding(
                "com.bosch.kitchenexperience.droid.configuration.SettingsService", SettingsFragment.class,
                getClass().getClassLoader());
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.StorageUtils",
                SettingsFragment.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FileUtils", SettingsFragment.class,
                getClass().getClassLoader());
        _backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding(
                "com.bosch.kitchenexperience.droid.utils.BackdoorUtils", SettingsFragment.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding(
                "com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker", SettingsFragment.class,
                getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DeviceUtils", SettingsFragment.class,
                getClass().getClassLoader());
        _pushService = (Binding<PushService>) linker.requestBinding("com.bosch.kitchenexperience.droid.push.PushService", SettingsFragment.class,
                getClass().getClassLoader());
        _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.AlertUtils", SettingsFragment.class,
                getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.bosch.kitchenexperience.droid.chrome.ChromeCustomization",
                SettingsFragment.class, getClass().getClassLoader());
        // The unchecked casts hold only if the Linker returns a binding of the named type for each
        // key string.
        _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FontUtils", SettingsFragment.class,
                getClass().getClassLoader());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(final Set<Binding<?>> getBindings,
                                final Set<Binding<?>> injectMembersBindings) {
        // Only injectMembersBindings is filled and getBindings is left untouched, since the
        // fragment is built by its no-argument constructor rather than by constructor injection.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_backdoorUtils);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_pushService);
        injectMembersBindings.add(_alertUtils);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(_fontUtils);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SettingsFragment get() {
        // The SettingsFragment constructor already calls the application graph's inject(this). The
        // next call therefore assigns every field a second time, from this adapter's bindings.
        SettingsFragment result = new SettingsFragment();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(SettingsFragment object) {
        // Each get() returns whatever the linked binding provides; whether that instance is shared
        // or new depends on the binding's own scope. No assignment here depends on another, so
        // their order is free.
        object._settingsService = _settingsService.get();
        object._storageUtils = _storageUtils.get();
        object._fileUtils = _fileUtils.get();
        object._backdoorUtils = _backdoorUtils.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._deviceUtils = _deviceUtils.get();
        object._pushService = _pushService.get();
        object._alertUtils = _alertUtils.get();
        object._chromeCustomization = _chromeCustomization.get();
        object._fontUtils = _fontUtils.get();
    }
}
