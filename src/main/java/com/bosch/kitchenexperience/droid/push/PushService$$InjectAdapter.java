/*
 * Dagger 1 binding that constructs and fills the singleton PushService. attach looks up the five
 * collaborator bindings by class name, getDependencies lists them as members dependencies, and get
 * creates a PushService then runs injectMembers to assign all five fields. attach must run first,
 * or every binding field is still null.
 */
package com.bosch.kitchenexperience.droid.push;

import com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PushService$$InjectAdapter extends Binding<PushService> implements MembersInjector<PushService>, Provider<PushService>
{
    private Binding<SettingsService> _settingsService;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<PreferencesService> _preferencesService;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<HttpUtils> _httpUtils;

    public PushService$$InjectAdapter()
    {
        // true marks the binding as singleton, matching @Singleton on PushService, so the graph
        // keeps one instance shared by the listener and registration services.
        super("com.bosch.kitchenexperience.droid.push.PushService", "members/com.bosch.kitchenexperience.droid.push.PushService", true, PushService.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker)
    {
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService", PushService.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker", PushService.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.PreferencesService", PushService.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.NetworkUtils", PushService.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.HttpUtils", PushService.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Only members bindings are added; getBindings stays empty because the constructor takes
        // no arguments.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_httpUtils);
    }

    @Override public PushService get()
    {
        // The PushService constructor runs its own graph injection and already reads
        // _settingsService and _networkUtils, so those fields are filled before this line returns.
        PushService result = new PushService();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(PushService object)
    {
        // Assigns the five fields again after construction, in the same order attach requested
        // them.
        object._settingsService = _settingsService.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._preferencesService = _preferencesService.get();
        object._networkUtils = _networkUtils.get();
        object._httpUtils = _httpUtils.get();
    }

}
