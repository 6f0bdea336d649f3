/*
 * Dagger members-injection binding for CollectionUpdateCheckOperation. attach gets two bindings
 * from the linker: one for CollectionDependencyHelper and the members binding of
 * EntityUpdateCheckOperation. getDependencies reports both as member-injection dependencies.
 * injectMembers sets _helper and then delegates to the superclass binding, so inherited injected
 * fields are filled as well. attach must run before injectMembers, since both binding fields are
 * null until then.
 */
package com.bosch.kitchenexperience.droid.operation.update;

import com.bosch.kitchenexperience.droid.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<CollectionUpdateCheckOperation>} implementation which satisfies Dagger's
 * compile-time dependency requirements for CollectionUpdateCheckOperation.
 *
 * @see CollectionUpdateCheckOperation
 */
public final class CollectionUpdateCheckOperation$$InjectAdapter extends Binding<CollectionUpdateCheckOperation>
        implements MembersInjector<CollectionUpdateCheckOperation> {
    private Binding<CollectionDependencyHelper> _helper;
    private Binding<EntityUpdateCheckOperation> supertype;

    public CollectionUpdateCheckOperation$$InjectAdapter() {
        // With no provide key this binding only injects into an existing instance and never
        // constructs one; false marks it as not a singleton.
        super(null, "members/com.bosch.kitchenexperience.droid.operation.update.CollectionUpdateCheckOperation", false,
                CollectionUpdateCheckOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding(
                "com.bosch.kitchenexperience.droid.operation.helpers.CollectionDependencyHelper",
                CollectionUpdateCheckOperation.class, getClass().getClassLoader());
        // The superclass binding is requested under its "members/" key so only its field injection
        // is reused; the extra flags let it have no injectable members.
        supertype = (Binding<EntityUpdateCheckOperation>) linker.requestBinding(
                "members/com.bosch.kitchenexperience.droid.operation.update.EntityUpdateCheckOperation",
                CollectionUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_helper);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(CollectionUpdateCheckOperation object) {
        // _helper is package-private, which lets this same-package adapter assign it directly
        // before the superclass fields are injected.
        object._helper = _helper.get();
        supertype.injectMembers(object);
    }
}
