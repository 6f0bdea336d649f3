/*
 * Supplies CQMUser instances and fills their injected fields for the Dagger object graph. attach
 * resolves one binding for each injected field plus the members binding of CQMCordovaPlugin, and
 * getDependencies reports those bindings so the graph can link them. get and injectMembers then
 * read from those bindings, so attach must run before either of them.
 */
package com.bosch.kitchenexperience.droid.extensibility.user;

import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.extensibility.CQMCordovaPlugin;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * CQMUser InjectAdapter
 *
 */
public final class CQMUser$$InjectAdapter extends Binding<CQMUser> implements MembersInjector<CQMUser>, Provider<CQMUser> {
    private Binding<EntitlementService> _entitlementService;
	private Binding<AuthenticationModel> _authenticationModel;
	private Binding<NetworkUtils> _networkUtils;
    private Binding<CQMCordovaPlugin> supertype;

    public CQMUser$$InjectAdapter() {
        // The first key lets the graph provide CQMUser itself and the members/ key lets it inject
        // an existing instance; false marks it as not a singleton, so each get builds a new
        // object.
        super("com.bosch.kitchenexperience.droid.extensibility.user.CQMUser", "members/com.bosch.kitchenexperience.droid.extensibility.user.CQMUser", false, CQMUser.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementService", CQMUser.class,getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.bosch.kitchenexperience.droid.auth.AuthenticationModel", CQMUser.class,getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.NetworkUtils", CQMUser.class,getClass().getClassLoader());
        // The members/ key asks for the superclass's field injector rather than a provider, so
        // injectMembers can also fill the inherited fields.
        supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.extensibility.CQMCordovaPlugin", CQMUser.class, getClass().getClassLoader(), false, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_authenticationModel);
		injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(supertype);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CQMUser get() {
    	CQMUser result = new CQMUser();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(CQMUser object) {
        object._entitlementService = _entitlementService.get();
		object._authenticationModel = _authenticationModel.get();
		object._networkUtils = _networkUtils.get();
        // Runs after the three own fields are set, so an instance returned by get ends up with
        // both its own fields and CQMCordovaPlugin's injected fields.
        supertype.injectMembers(object);
    }
}
