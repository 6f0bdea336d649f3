/*
 * Builds PurgeManager instances for Dagger's object graph. attach asks the Linker for a binding
 * for each of the five constructor dependencies, keyed by fully qualified class name.
 * getDependencies reports those bindings so the graph can link them first. get then pulls one
 * instance from each binding and passes them to the PurgeManager constructor. attach must run
 * before get, since the binding fields stay null until then.
 */
package com.bosch.kitchenexperience.droid.operation.purge;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PurgeManager>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * {@code Binding<SettingsService>}, {@code Binding<BackgroundExecutor>},
 * {@code Binding<OperationFactory>}, {@code Binding<FileUtils>},
 * {@code Binding<DatabaseUtils>}.
 *
 */
public final class PurgeManager$$InjectAdapter
    extends Binding<PurgeManager>
    implements Provider<PurgeManager>
{
    /**
     * Each field holds the resolved binding for one constructor argument and is assigned only in
     * attach.
     */
    private Binding<SettingsService> settingsService;
    private Binding<BackgroundExecutor> executor;
    private Binding<OperationFactory> operationFactory;
    private Binding<FileUtils> fileUtils;
    private Binding<DatabaseUtils> databaseUtils;


    /**
     * Constructs a new {@code Binding<PurgeManager>}.
     */
    public PurgeManager$$InjectAdapter()
    {
        // Passes the provision key, the members-injection key, a flag marking the binding as
        // singleton (matching the @Singleton on PurgeManager) and the class that requires it.
        super("com.bosch.kitchenexperience.droid.operation.purge.PurgeManager", 
            "members/com.bosch.kitchenexperience.droid.operation.purge.PurgeManager", 
            true, 
            PurgeManager.class);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker)
    {
        // PurgeManager.class is passed as the requiring class, and this adapter's class loader is
        // used to load the dependency type.
        settingsService = (Binding<SettingsService>) linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService",
            PurgeManager.class, getClass().getClassLoader());
        executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor",
            PurgeManager.class, getClass().getClassLoader());
        operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.OperationFactory",
            PurgeManager.class, getClass().getClassLoader());
        fileUtils = (Binding<FileUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FileUtils",
            PurgeManager.class, getClass().getClassLoader());
        databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DatabaseUtils",
            PurgeManager.class, getClass().getClassLoader());
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
        Set<Binding<?>> injectMembersBindings)
    {
        // All five bindings go into getBindings because they are needed to construct the object;
        // injectMembersBindings stays empty because none of them are field-injected.
        getBindings.add(settingsService);
        getBindings.add(executor);
        getBindings.add(operationFactory);
        getBindings.add(fileUtils);
        getBindings.add(databaseUtils);
    }


    /**
     * {@inheritDoc}
     * @return instance of {@code PurgeManager} constructed
     *     from the resolved dependencies.
     */
    @Override
    public PurgeManager get()
    {
        // The argument order must match the PurgeManager constructor: settings, executor,
        // operation factory, file utils, then database utils.
        PurgeManager result = new PurgeManager(settingsService.get(), 
            executor.get(), operationFactory.get(), fileUtils.get(), 
            databaseUtils.get());
        return result;
    }

}
