/*
 * Creates ConfigurationService objects for Dagger 1 and fills their three package-visible fields.
 * attach resolves one binding each for ConfigurationParser, SharedPreferencesFactory and
 * HttpUtils. get calls the no-argument constructor and then injectMembers, which assigns each
 * field from its binding's get. attach must have run first, or the binding fields are still null
 * when injectMembers dereferences them.
 */
package com.bosch.kitchenexperience.droid.configuration;

import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ConfigurationService>} implementation which satisfies JIT
 * bindings in Dagger.
 * 
 * Generated automatically.
 */
public final class ConfigurationService$$InjectAdapter extends Binding<ConfigurationService> implements MembersInjector<ConfigurationService>,
        Provider<ConfigurationService> {

    /**
     * Bindings to the injected fields.
     */
    private Binding<ConfigurationParser> _configParser;

    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

    private Binding<HttpUtils> _httpUtils;

    /**
     * Creates a new {@code Binding<ConfigurationService>}.
     */
    public ConfigurationService$$InjectAdapter() {
        // The third argument marks the binding as a singleton, which matches the @Singleton
        // annotation on ConfigurationService.
        super("com.bosch.kitchenexperience.droid.configuration.ConfigurationService",
                "members/com.bosch.kitchenexperience.droid.configuration.ConfigurationService", true, ConfigurationService.class);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void attach(Linker linker) {
        _configParser = (Binding<ConfigurationParser>) linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.ConfigurationParser",
                ConfigurationService.class, getClass().getClassLoader());

        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding(
                "com.bosch.kitchenexperience.droid.utils.SharedPreferencesFactory", ConfigurationService.class, getClass().getClassLoader());

        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.HttpUtils", ConfigurationService.class,
                getClass().getClassLoader());

    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three are field dependencies, so they are reported as members-injection
        // dependencies; the no-argument constructor needs none.
        injectMembersBindings.add(_configParser);
        injectMembersBindings.add(_sharedPreferencesFactory);
        injectMembersBindings.add(_httpUtils);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public ConfigurationService get() {
        ConfigurationService result = new ConfigurationService();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void injectMembers(ConfigurationService object) {
        // Writing these package-private fields directly works only because the adapter shares
        // ConfigurationService's package. Each value comes from the binding obtained in attach.
        object._configParser = _configParser.get();
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
        object._httpUtils = _httpUtils.get();
    }

}
