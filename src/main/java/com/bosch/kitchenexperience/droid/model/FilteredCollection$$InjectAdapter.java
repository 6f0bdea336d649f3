package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<InjectedClass>} implementation which injects dependencies into {@code InjectedClass}'s members.
 */
public final class FilteredCollection$$InjectAdapter extends Binding<FilteredCollection> implements MembersInjector<FilteredCollection> {
    /**
     * Holds the bindings resolved in attach; get() and injectMembers are valid only after linking.
     */
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<Collection> supertype;

    public FilteredCollection$$InjectAdapter() {
        // A null provide key means this binding only injects members into an existing instance and
        // never constructs one. It is not a singleton.
        super(null, "members/com.bosch.kitchenexperience.droid.model.FilteredCollection", false,
                FilteredCollection.class);
    }
    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding(
            "com.bosch.kitchenexperience.droid.utils.DatabaseUtils", FilteredCollection.class,
                getClass().getClassLoader());
        // Inherited @Inject fields are filled through the Collection members binding; Collection
        // need not have injections of its own.
        supertype = (Binding<Collection>) linker.requestBinding(
                "members/com.bosch.kitchenexperience.droid.model.Collection", FilteredCollection.class,
                getClass().getClassLoader(), false, true);
    }

    /**
     * Collects the dependencies of the injected class so they can be scoped and
     * their state can be initialized.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(supertype);
    }


    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * (if it is the base class) and call this method on the super class if type
     * of {@code T} is not {@code Object}
     */
    @Override public void injectMembers(FilteredCollection object) {
        // This class's own field is set first, then the superclass members are injected.
        object._databaseUtils = _databaseUtils.get();
        supertype.injectMembers(object);
    }
}
