/*
 * Dagger 1 binding that builds and fills DpsGcmListenerService. attach resolves the PushService
 * binding and the members-only binding of GcmListenerService, getDependencies reports both, and
 * injectMembers uses them. attach must run before get or injectMembers, because until then both
 * binding fields are null.
 */
package com.bosch.kitchenexperience.droid.push;

import com.google.android.gms.gcm.GcmListenerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsGcmListenerService$$InjectAdapter extends Binding<DpsGcmListenerService> implements MembersInjector<DpsGcmListenerService>, Provider<DpsGcmListenerService>
{
    private Binding<PushService> _pushService;
    private Binding<GcmListenerService> gcmListenerServiceBinding;

    public DpsGcmListenerService$$InjectAdapter()
    {
        // Passes the provide key, the members key, false for not singleton, and the injected type,
        // so each get call builds a new service.
        super("com.bosch.kitchenexperience.droid.push.DpsGcmListenerService", "members/com.bosch.kitchenexperience.droid.push.DpsGcmListenerService", false, DpsGcmListenerService.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker)
    {
        _pushService = (Binding<PushService>) linker.requestBinding("com.bosch.kitchenexperience.droid.push.PushService", DpsGcmListenerService.class, getClass().getClassLoader());
        // The members/ key asks only for field injection of the superclass, never for constructing
        // it.
        gcmListenerServiceBinding = (Binding<GcmListenerService>) linker.requestBinding("members/com.google.android.gms.gcm.GcmListenerService", DpsGcmListenerService.class, getClass().getClassLoader(), false, true);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_pushService);
        injectMembersBindings.add(gcmListenerServiceBinding);
    }

    @Override public DpsGcmListenerService get()
    {
        DpsGcmListenerService result = new DpsGcmListenerService();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(DpsGcmListenerService object)
    {
        object._pushService = _pushService.get();
        // Superclass fields are filled after this class's own field, through the members binding.
        gcmListenerServiceBinding.injectMembers(object);
    }

}
