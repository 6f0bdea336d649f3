/*
 * Dagger member-injection binding for NavigationController. attach looks up the ThreadUtils and
 * BackgroundExecutor bindings by key from the Linker. getDependencies reports both as
 * member-injection dependencies, and injectMembers copies one instance from each binding into the
 * controller's package-visible fields. attach must run before injectMembers, because both binding
 * fields are null until it does.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binder for NavigationController.
 */
public final class NavigationController$$InjectAdapter extends Binding<NavigationController> implements MembersInjector<NavigationController> {
    private Binding<ThreadUtils> _threadUtils;
    private Binding<BackgroundExecutor> _executor;

    public NavigationController$$InjectAdapter() {
        // Only a members key is passed and singleton is false, so this binding fills fields of an
        // existing controller and provides no instances itself.
        super(null, "members/com.bosch.kitchenexperience.droid.collectionview.controller.NavigationController", false, NavigationController.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", NavigationController.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", NavigationController.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_executor);
    }

    @Override
    public void injectMembers(NavigationController object) {
        object._threadUtils = _threadUtils.get();
        object._executor = _executor.get();
    }
}
