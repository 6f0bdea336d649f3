/*
 * Injects the three collaborators of DynamicContentSharedResource into an existing instance for
 * Dagger. attach asks the linker for the SignalFactory, BackgroundExecutor and SharedResourceUtils
 * bindings, getDependencies reports them as members-injection dependencies, and injectMembers
 * copies each binding's value into the instance's package-private fields. attach must run before
 * injectMembers, which otherwise dereferences null bindings.
 */
package com.bosch.kitchenexperience.droid.model.joins;

import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DynamicContentSharedResource$$InjectAdapter extends Binding<DynamicContentSharedResource>
    implements
        MembersInjector<DynamicContentSharedResource> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<SharedResourceUtils> _sharedResourceUtils;

    public DynamicContentSharedResource$$InjectAdapter()
    {
        // The null provide key and the absence of a get method mean this binding only injects
        // members and never constructs instances, which fits an abstract target. The false flag
        // marks it as not a singleton.
        super(null, "members/com.bosch.kitchenexperience.droid.model.joins.DynamicContentSharedResource", false,
                DynamicContentSharedResource.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        _signalFactory = (Binding<SignalFactory>) linker
                .requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory",
                        DynamicContentSharedResource.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker
                .requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor",
                        DynamicContentSharedResource.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding(
                "com.bosch.kitchenexperience.droid.utils.SharedResourceUtils",
                DynamicContentSharedResource.class, getClass().getClassLoader());

    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All three go into the members-injection set and none into getBindings, since nothing is
        // passed through a constructor.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_sharedResourceUtils);
    }

    @Override
    public void injectMembers(DynamicContentSharedResource object)
    {
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
    }
}
