/*
 * Lets the dependency injector build an Entity and fill its four injected fields. attach must run
 * first: it resolves the signal, executor, operation and entity factory bindings through the
 * Linker and keeps them in fields. get then calls the no-argument constructor and hands the new
 * object to injectMembers. injectMembers copies one instance from each binding into the entity's
 * package-private fields.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding<Entity<T>> that creates a new Entity and injects its non-constructor bindings
 */
public final class Entity$$InjectAdapter extends Binding<Entity>  implements MembersInjector<Entity>, Provider<Entity> {
    /**
     * These stay null until attach resolves them, so get and injectMembers need attach to have
     * run.
     */
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<OperationFactory> _operationFactory;
    private Binding<EntityFactory> _entityFactory;

    @SuppressWarnings("unchecked")
    public Entity$$InjectAdapter() {
        // The first key is for the provided type and the second for members injection. False marks
        // the binding as not a singleton, so each get builds a new Entity.
        super("com.bosch.kitchenexperience.droid.model.Entity<T>", "members/com.bosch.kitchenexperience.droid.model.Entity", false, Entity.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each request names Entity as the class that needs the binding and uses this adapter's
        // class loader to find it.
        _signalFactory = (Binding<SignalFactory>)linker.requestBinding(
                "com.bosch.kitchenexperience.droid.signal.SignalFactory", Entity.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding(
                "com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor",Entity.class,
                                                                       getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>)linker.requestBinding(
                "com.bosch.kitchenexperience.droid.operation.OperationFactory", Entity.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>)linker.requestBinding(
                "com.bosch.kitchenexperience.droid.model.factory.EntityFactory", Entity.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four are field injections and the constructor needs none of them, so they go only
        // into the members set and getBindings stays empty.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_entityFactory);
    }

    @Override
    public Entity get() {
        // The no-argument constructor marks the new entity as already persisted before its fields
        // are injected.
        Entity result = new Entity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(Entity object) {
        // These assignments only compile because the adapter sits in Entity's package and the
        // fields are package-private.
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
        object._operationFactory = _operationFactory.get();
        object._entityFactory = _entityFactory.get();
    }
}
