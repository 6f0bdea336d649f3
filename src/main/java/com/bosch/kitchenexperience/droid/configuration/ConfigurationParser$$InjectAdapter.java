/*
 * Supplies ConfigurationParser objects to the Dagger 1 graph. The constructor registers the class
 * under its provision key and its "members/" key as a singleton binding. attach asks the linker
 * for the members binding of BaseXmlParser. get builds a parser with the no-argument constructor
 * and then calls injectMembers, which passes the object to that supertype binding. attach must run
 * before get or injectMembers, because both use the supertype field it sets.
 */
package com.bosch.kitchenexperience.droid.configuration;

import com.bosch.kitchenexperience.droid.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ConfigurationParser>} implementation which satisfies JIT
 * bindings in Dagger.
 * 
 * Generated automatically.
 */
public final class ConfigurationParser$$InjectAdapter extends Binding<ConfigurationParser> implements MembersInjector<ConfigurationParser>,
        Provider<ConfigurationParser> {

    /**
     * A binding to the members of the supertype.
     */
    private Binding<BaseXmlParser> supertype;

    /**
     * Creates a new {@code Binding<ConfigurationParser>}.
     */
    public ConfigurationParser$$InjectAdapter() {
        super("com.bosch.kitchenexperience.droid.configuration.ConfigurationParser",
                "members/com.bosch.kitchenexperience.droid.configuration.ConfigurationParser", true, ConfigurationParser.class);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void attach(Linker linker) {
        supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.utils.BaseXmlParser",
                ConfigurationParser.class, getClass().getClassLoader(), false, true);

    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The supertype binding goes into the members-injection set rather than the provision set,
        // because only its injectMembers is used, never its get.
        injectMembersBindings.add(supertype);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public ConfigurationParser get() {
        ConfigurationParser result = new ConfigurationParser();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void injectMembers(ConfigurationParser object) {
        supertype.injectMembers(object);
    }

}
