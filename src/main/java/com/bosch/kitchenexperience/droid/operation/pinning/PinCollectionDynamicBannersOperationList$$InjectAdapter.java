package com.bosch.kitchenexperience.droid.operation.pinning;

import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationList;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<PinCollectionDynamicBannersOperationList>} implementation which satisfies Dagger's
 * infrastructure requirements including: Using {@code @Inject} annotated constructors, {@code Module} provides methods,
 * and injection of concrete classes.
 *
 */
public final class PinCollectionDynamicBannersOperationList$$InjectAdapter
        extends Binding<PinCollectionDynamicBannersOperationList> implements MembersInjector<PinCollectionDynamicBannersOperationList> {
    private Binding<OperationFactory> _operationFactory;
    private Binding<SharedResourceUtils> _sharedResourceUtils;
    private Binding<OperationList> supertype;

    public PinCollectionDynamicBannersOperationList$$InjectAdapter() {
        // No provide key is given, so this binding only fills fields and never constructs the
        // class, which needs a Collection argument. False marks it as not a singleton.
        super(null, "members/com.bosch.kitchenexperience.droid.operation.pinning.PinCollectionDynamicBannersOperationList", false, PinCollectionDynamicBannersOperationList.class);
    }

    /**
     * Used internally obtain dependency information, such as for cyclical graphs.
     *
    */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified class names. They must match the graph's bindings, so moving or
        // renaming a type means changing these strings too.
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.OperationFactory", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.SharedResourceUtils", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader());
        // The superclass is requested by its members key so OperationList's own injected fields
        // are filled. The false allows that class to have no injectable fields.
        supertype = (Binding<OperationList>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.operation.OperationList", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally obtain dependency information, such as for cyclical graphs.
     *
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three are members-injection dependencies. None is needed for construction.
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_sharedResourceUtils);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * recursively injecting all of its superclasses and interfaces.
     *
     */
    @Override
    public void injectMembers(PinCollectionDynamicBannersOperationList object) {
        // This class's fields are assigned first, then the superclass's fields through its
        // binding.
        object._operationFactory = _operationFactory.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
        supertype.injectMembers(object);
    }

}
