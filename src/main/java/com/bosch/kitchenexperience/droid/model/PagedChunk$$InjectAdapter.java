/*
 * Supplies PagedChunk instances to a Dagger 1 object graph and fills their injected instance
 * fields. The linker first calls attach, which resolves one binding per dependency by its key
 * string. getDependencies then reports those bindings so the graph can link them. Only after that
 * can get or injectMembers run, since both read the bindings that attach stored. get builds a
 * chunk with the no-argument constructor and then injects it, and injectMembers can also fill an
 * instance that was created elsewhere.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.ExceptionUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding to inject the elements into PagedChunk.
 */
public final class PagedChunk$$InjectAdapter
        extends Binding<PagedChunk>
        implements MembersInjector<PagedChunk>, Provider<PagedChunk>
{
    /**
     * Each field holds the binding for one injected field of PagedChunk, and all of them stay null
     * until attach runs.
     */
    private Binding<ExceptionUtils> _exceptionUtils;
    private Binding<EntityFactory> _entityFactory;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<EntitlementService> _entitlementService;
    private Binding<EntitlementHelper> _entitlementHelper;

    public PagedChunk$$InjectAdapter()
    {
        // The first key is the provide key and the second is the members-injection key. The false
        // marks the binding as not singleton, so each get call returns a new PagedChunk.
        super("com.bosch.kitchenexperience.droid.model.PagedChunk", "members/com.bosch.kitchenexperience.droid.model.PagedChunk", false, PagedChunk.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        // Every dependency is requested by its fully qualified class name, with PagedChunk.class
        // passed as the type that requires it.
        _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.ExceptionUtils", PagedChunk.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.model.factory.EntityFactory", PagedChunk.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService", PagedChunk.class, getClass().getClassLoader());
        _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser", PagedChunk.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", PagedChunk.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DatabaseUtils", PagedChunk.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementService", PagedChunk.class, getClass().getClassLoader());
        _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper", PagedChunk.class, getClass().getClassLoader());
    }

    /**
     * Adds the bindings needed to inject the members of PagedChunk.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {

        // provide the list of child classes requiring injection
        injectMembersBindings.add(_exceptionUtils);
        // All eight bindings go into the members-injection set and none go into getBindings,
        // because PagedChunk gets its dependencies through fields rather than constructor
        // parameters.
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_entitlementHelper);
    }

    /**
     * Creates a new PagedChunk and injects its members.
     */
    @Override
    public PagedChunk get()
    {
        // The no-argument constructor runs before any field is injected, so it must not rely on
        // them. The instance initializer for the elements-added signal reads the static signal
        // factory, which PagedChunk$$StaticInjection must have set beforehand.
        PagedChunk result = new PagedChunk();
        injectMembers(result);

        return result;
    }

    /**
     * Injects the {@code @Inject} annotated fields of the given PagedChunk.
     */
    @Override
    public void injectMembers(PagedChunk object)
    {
        // Assigns directly to PagedChunk's package-visible fields. The two static fields, the
        // signal factory and the persistence manager, are not touched here.
        object._exceptionUtils = _exceptionUtils.get();
        object._entityFactory = _entityFactory.get();
        object._settingsService = _settingsService.get();
        object._entityParser = _entityParser.get();
        object._executor = _executor.get();
        object._databaseUtils = _databaseUtils.get();
        object._entitlementService = _entitlementService.get();
        object._entitlementHelper = _entitlementHelper.get();
    }
}
