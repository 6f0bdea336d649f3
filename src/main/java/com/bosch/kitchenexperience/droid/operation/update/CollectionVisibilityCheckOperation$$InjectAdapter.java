/*
 * Dagger members-injection binding for CollectionVisibilityCheckOperation. attach gets a binding
 * for EntitlementService and the members binding of EntityUpdateCheckOperation from the linker.
 * getDependencies reports both as member-injection dependencies. injectMembers sets
 * _entitlementService and then delegates to the superclass binding so inherited injected fields
 * are filled too. attach has to run first, because both binding fields stay null until it does.
 */
package com.bosch.kitchenexperience.droid.operation.update;

import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<CollectionVisibilityCheckOperation>} implementation which satisfies Dagger's
 * compile-time dependency requirements for CollectionVisibilityCheckOperation.
 *
 * @see CollectionVisibilityCheckOperation
 */
public final class CollectionVisibilityCheckOperation$$InjectAdapter extends Binding<CollectionVisibilityCheckOperation>
        implements MembersInjector<CollectionVisibilityCheckOperation> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<EntityUpdateCheckOperation> supertype;

    public CollectionVisibilityCheckOperation$$InjectAdapter() {
        // No provide key is given, so this binding only injects members into an existing instance;
        // false marks it as not a singleton.
        super(null, "members/com.bosch.kitchenexperience.droid.operation.update.CollectionVisibilityCheckOperation",
                false, CollectionVisibilityCheckOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding(
                "com.bosch.kitchenexperience.droid.entitlement.EntitlementService",
                CollectionVisibilityCheckOperation.class, getClass().getClassLoader());
        // Requested under the superclass "members/" key to reuse its field injection; the flags
        // allow that class to have no injectable members.
        supertype = (Binding<EntityUpdateCheckOperation>) linker.requestBinding(
                "members/com.bosch.kitchenexperience.droid.operation.update.EntityUpdateCheckOperation",
                CollectionVisibilityCheckOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(CollectionVisibilityCheckOperation object) {
        // The package-private field is assigned directly, then the superclass binding injects the
        // inherited fields.
        object._entitlementService = _entitlementService.get();
        supertype.injectMembers(object);
    }
}
