/*
 * Builds CQMContext instances and fills their injected fields for Dagger. The linker must call
 * attach first: it looks up one binding per injected field, plus a members binding for the
 * CQMCordovaPlugin superclass. getDependencies then reports all nine bindings to the linker. After
 * that, get creates a new object and passes it to injectMembers. injectMembers copies each
 * binding's value into the matching field and then lets the superclass binding inject the
 * inherited fields.
 */
package com.bosch.kitchenexperience.droid.extensibility.context;

import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.extensibility.CQMCordovaPlugin;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A single object acts as a Binding, a Provider and a MembersInjector. This lets the graph either
 * build a CQMContext from scratch or only fill the fields of an instance that already exists.
 */
public final class CQMContext$$InjectAdapter extends Binding<CQMContext> implements Provider<CQMContext>, MembersInjector<CQMContext> {
    private Binding<SettingsService> _settingsService;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<EntityFactory> _entityFactory;
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<BackgroundExecutor> _executor;
    private Binding<EntitlementService> _entitlementService;
    private Binding<PinManager> _pinManager;
    private Binding<CQMCordovaPlugin> supertype;

    public CQMContext$$InjectAdapter() {
        // The first key is for providing instances, and the "members/" key is for injecting an
        // existing object. Passing false means no singleton, so each get() builds a fresh
        // CQMContext. CQMContext.class is recorded as the type that requires this binding.
        super("com.bosch.kitchenexperience.droid.extensibility.context.CQMContext", "members/com.bosch.kitchenexperience.droid.extensibility.context.CQMContext", false, CQMContext.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each field binding is looked up by its fully qualified type name. The lookup uses this
        // adapter's class loader. CQMContext is named as the requester.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService", CQMContext.class, this.getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.NetworkUtils", CQMContext.class, this.getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DeviceUtils", CQMContext.class, this.getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.model.factory.EntityFactory", CQMContext.class, this.getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DatabaseUtils", CQMContext.class, this.getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", CQMContext.class, this.getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementService", CQMContext.class, this.getClass().getClassLoader());
        _pinManager = (Binding<PinManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager", CQMContext.class, this.getClass().getClassLoader());
        // The "members/" key asks only for field injection of the superclass, not for a way to
        // construct it.
        supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.extensibility.CQMCordovaPlugin", CQMContext.class, this.getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency goes into injectMembersBindings and none into getBindings, because
        // CQMContext is built with its no-argument constructor and receives everything through
        // fields.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public CQMContext get() {
        CQMContext result = new CQMContext();
        // A new instance gets the same field injection as an existing one, so get and
        // injectMembers stay consistent.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(CQMContext object) {
        object._settingsService = _settingsService.get();
        object._networkUtils = _networkUtils.get();
        object._deviceUtils = _deviceUtils.get();
        object._entityFactory = _entityFactory.get();
        object._databaseUtils = _databaseUtils.get();
        object._executor = _executor.get();
        object._entitlementService = _entitlementService.get();
        object._pinManager = _pinManager.get();
        // The subclass fields are set first. The superclass binding then fills the fields
        // inherited from CQMCordovaPlugin.
        supertype.injectMembers(object);
    }

}
