package com.bosch.kitchenexperience.droid.model.joins;

import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dependency-injection binding for {@link CollectionElement}. This class handles the
 * initialization and injection of all injected members.
 */
public final class CollectionElement$$InjectAdapter extends Binding<CollectionElement>
    implements MembersInjector<CollectionElement>, Provider<CollectionElement>
{
    /**
     * Resolved in attach(). get() on each one supplies the value injected into an element.
     */
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<EntityFactory> _entityFactory;

    /**
     * Basic constructor, registering the binding keys for {@link CollectionElement}.
     */
    public CollectionElement$$InjectAdapter()
    {
        // The first key provides instances and the second injects members only. false marks the
        // binding as not a singleton.
        super("com.bosch.kitchenexperience.droid.model.joins.CollectionElement", "members/com.bosch.kitchenexperience.droid.model.joins.CollectionElement", false, CollectionElement.class);
    }

    /**
     * Requesting bindings for injected members.
     * 
     * @param linker Dependency-injection class linker
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // Bindings are looked up by fully qualified class name, so moving or renaming these
        // classes means changing these strings.
        this._signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", CollectionElement.class, getClass().getClassLoader());
        this._executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", CollectionElement.class, getClass().getClassLoader());
        this._entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.model.factory.EntityFactory", CollectionElement.class, getClass().getClassLoader());

    }

    /**
     * Adding all dependencies to current object.
     * 
     * @param getBindings Bindings required to provide an instance
     * @param injectMembersBindings Bindings required to inject members
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Listed only as members-injection dependencies, because get() uses the no-argument
        // constructor, which takes nothing injected.
        injectMembersBindings.add(this._signalFactory);
        injectMembersBindings.add(this._executor);
        injectMembersBindings.add(this._entityFactory);
    }

    /**
     * Creates a new instance and injects its members.
     */
    @Override
    public CollectionElement get()
    {
        // Uses the ORMLite constructor, so the instance starts with _persisted true and with
        // postConstruct() not yet run.
        CollectionElement result = new CollectionElement();
        injectMembers(result);
        return result;
    }

    /**
     * Actual injection will be invoked by members injector or children on request.
     */
    @Override
    public void injectMembers(CollectionElement object)
    {
        // The target fields are package-private, so this class in the same package can assign
        // them.
        object._signalFactory = this._signalFactory.get();
        object._executor = this._executor.get();
        object._entityFactory = this._entityFactory.get();
    }

}
