/*
 * Dagger binding that fills the four @Inject fields of PinCollectionOperationList on an existing
 * instance and then hands the instance to the binding for OperationList so the superclass fields
 * are injected too. attach must run first: it resolves every binding from the Linker by its string
 * key, getDependencies reports those same five bindings to the graph, and injectMembers reads
 * values from them with get(). If injectMembers ran before attach, each field binding would still
 * be null.
 */
package com.bosch.kitchenexperience.droid.operation.pinning;

import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinUtils;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationList;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<PinCollectionOperationList>} implementation which satisfies Dagger's
 * infrastructure requirements including: Using {@code @Inject} annotated constructors, {@code Module} provides methods,
 * and injection of concrete classes.
 *
 */
public final class PinCollectionOperationList$$InjectAdapter
        extends Binding<PinCollectionOperationList> implements MembersInjector<PinCollectionOperationList> {
    /**
     * Each field holds a resolved binding, not the dependency itself; the value is fetched with
     * get() only at injection time.
     */
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<OperationFactory> _operationFactory;
    private Binding<PinManager> _pinManager;
    private Binding<PinUtils> _pinUtils;
    /**
     * Binding for the OperationList members, used to continue injection up the class hierarchy.
     */
    private Binding<OperationList> supertype;

    public PinCollectionOperationList$$InjectAdapter() {
        // Passes no provide key, only a members key, so this binding injects fields into an
        // instance it is given instead of creating one.
        super(null, "members/com.bosch.kitchenexperience.droid.operation.pinning.PinCollectionOperationList", false, PinCollectionOperationList.class);
    }

    /**
     * Used internally obtain dependency information, such as for cyclical graphs.
     *
    */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified class names, and the class loader of this adapter is used to
        // look each one up.
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.OperationFactory", PinCollectionOperationList.class, getClass().getClassLoader());
        _pinUtils = (Binding<PinUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.pinning.PinUtils", PinCollectionOperationList.class, getClass().getClassLoader());
        _pinManager = (Binding<PinManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager", PinCollectionOperationList.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DatabaseUtils", PinCollectionOperationList.class, getClass().getClassLoader());
        // The members/ prefix asks for the member-injection binding of OperationList rather than a
        // provider of it.
        supertype = (Binding<OperationList>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.operation.OperationList", PinCollectionOperationList.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally obtain dependency information, such as for cyclical graphs.
     *
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five bindings go into the members set and none into getBindings, because nothing is
        // injected through a constructor.
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_pinUtils);
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * recursively injecting all of its superclasses and interfaces.
     *
     */
    @Override
    public void injectMembers(PinCollectionOperationList object) {
        // The four own fields are assigned first and the superclass members last.
        object._operationFactory = _operationFactory.get();
        object._pinUtils = _pinUtils.get();
        object._pinManager = _pinManager.get();
        object._databaseUtils = _databaseUtils.get();
        supertype.injectMembers(object);
    }

}
