package com.bosch.kitchenexperience.droid.operation.update;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger adapter for
 * {@link com.bosch.kitchenexperience.droid.operation.update.SharedResourceUpdateCheckOperation}.
 * This injects all of its dependencies by field injection and then lets the
 * {@link com.bosch.kitchenexperience.droid.operation.Operation} binding inject the superclass members.
 */
public final class SharedResourceUpdateCheckOperation$$InjectAdapter extends Binding<SharedResourceUpdateCheckOperation>
    implements MembersInjector<SharedResourceUpdateCheckOperation> {
    private Binding<SettingsService> _settingsService;
    private Binding<EntitlementHelper> _entitlementHelper;
    /**
     * Injects the members declared on Operation after this class's own two fields.
     */
    private Binding<Operation> supertype;

    /**
     * Creates a new binding to
     * {@link com.bosch.kitchenexperience.droid.operation.update.SharedResourceUpdateCheckOperation}.
     */
    public SharedResourceUpdateCheckOperation$$InjectAdapter() {
        // The null provide key means the graph cannot construct this class. The constructor takes
        // arguments, so instances are built by hand and only their fields are injected.
        super(null, "members/com.bosch.kitchenexperience.droid.operation.update.SharedResourceUpdateCheckOperation",
            false, SharedResourceUpdateCheckOperation.class);
    }

    /**
     * Links the field bindings and superclass by name.
     *
     * @param linker the linker used to obtain required bindings.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // The binding key is the class name as a string. Moving or renaming SettingsService or
        // EntitlementHelper requires updating these strings, because nothing checks them at
        // compile time.
        _settingsService = (Binding<SettingsService>)
            linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService",
                SharedResourceUpdateCheckOperation.class, getClass().getClassLoader());
        _entitlementHelper = (Binding<EntitlementHelper>)
            linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper",
                SharedResourceUpdateCheckOperation.class, getClass().getClassLoader());
        // These flags let linking succeed even though Operation has no injected fields of its own.
        supertype = (Binding<Operation>) linker.requestBinding(
            "members/com.bosch.kitchenexperience.droid.operation.Operation",
            SharedResourceUpdateCheckOperation.class, getClass().getClassLoader(), /* mustHaveInjections */false,
            /* library */true);
    }

    /**
     * Adds the binding of each injected field and of the superclass to the specified set.
     *
     * @param getBindings the set of required bindings obtained through {@link @Inject} constructors.
     * @param injectMembersBindings the set of required bindings obtained through
     *            {@link ObjectGraph#injectMembers} and {@link @Inject} fields.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Must match the bindings requested in attach so the graph links each one before
        // injection.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entitlementHelper);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects any {@link @Inject} annotated fields in the given instance, and then its superclass.
     * @param object The object
     */
    @Override
    public void injectMembers(SharedResourceUpdateCheckOperation object) {
        // Own fields are set first, then Operation's members.
        object._settingsService = _settingsService.get();
        object._entitlementHelper = _entitlementHelper.get();
        supertype.injectMembers(object);
    }
}
