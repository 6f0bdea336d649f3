/*
 * Dagger 1 binding for RegistrationIntentService: attach resolves SettingsService and PushService,
 * getDependencies reports both, and get builds a new service, then sets both fields through
 * injectMembers.
 */
package com.bosch.kitchenexperience.droid.push;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RegistrationIntentService$$InjectAdapter extends Binding<RegistrationIntentService> implements MembersInjector<RegistrationIntentService>, Provider<RegistrationIntentService>
{
    private Binding<SettingsService> _settingsService;
    private Binding<PushService> _pushService;

    public RegistrationIntentService$$InjectAdapter()
    {
        // false means not singleton, so every get call yields a fresh service object.
        super("com.bosch.kitchenexperience.droid.push.RegistrationIntentService", "members/com.bosch.kitchenexperience.droid.push.RegistrationIntentService", false, RegistrationIntentService.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker)
    {
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService", RegistrationIntentService.class, getClass().getClassLoader());
        // PushService is bound as singleton, so the registration service writes its token into the
        // same instance the listener reads the opt-in from.
        _pushService = (Binding<PushService>) linker.requestBinding("com.bosch.kitchenexperience.droid.push.PushService", RegistrationIntentService.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_pushService);
    }

    @Override public RegistrationIntentService get()
    {
        RegistrationIntentService result = new RegistrationIntentService();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(RegistrationIntentService object)
    {
        // Both fields are assigned in attach order; calling this before attach fails because the
        // bindings are still null.
        object._settingsService = _settingsService.get();
        object._pushService = _pushService.get();
    }

}
