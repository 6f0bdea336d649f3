package com.bosch.kitchenexperience.droid.library.settings;

import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.StorageUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding represents a single dependency and may depend on other bindings in
 * turn. A binding can be linked to its dependencies after all bindings are
 * created.
 */

@SuppressWarnings({"unused", "hiding"})
public final class StorageSelectorFragment$$InjectAdapter
    extends Binding<StorageSelectorFragment>
    implements Provider<StorageSelectorFragment>, MembersInjector<StorageSelectorFragment>
{
    // Each binding is filled in by attach and must be linked before injectMembers calls get on it.
    private Binding<BackgroundExecutor> _executor;
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<PreferencesService> _preferencesService;

    // The false argument marks the binding as not a singleton, so every get builds a new fragment.
    public StorageSelectorFragment$$InjectAdapter()
    {
        super(
            "com.bosch.kitchenexperience.droid.library.settings.StorageSelectorFragment",
            "members/com.bosch.kitchenexperience.droid.library.settings.StorageSelectorFragment",
            false,
            StorageSelectorFragment.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(final Linker linker)
    {
        // Each dependency is requested by its fully qualified class name; renaming or moving a
        // class needs the key string updated to match.
        this._executor = (Binding<BackgroundExecutor>)linker.requestBinding(
            "com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor",
            StorageSelectorFragment.class,
            getClass().getClassLoader());

        this._storageUtils = (Binding<StorageUtils>)linker.requestBinding(
            "com.bosch.kitchenexperience.droid.utils.StorageUtils",
            StorageSelectorFragment.class,
            getClass().getClassLoader());

        this._fileUtils = (Binding<FileUtils>)linker.requestBinding(
            "com.bosch.kitchenexperience.droid.utils.FileUtils",
            StorageSelectorFragment.class,
            getClass().getClassLoader());

        this._preferencesService = (Binding<PreferencesService>)linker.requestBinding(
            "com.bosch.kitchenexperience.droid.utils.PreferencesService",
            StorageSelectorFragment.class,
            getClass().getClassLoader());
    }

    /**
     * Used internally gather a complete list of the transitive dependencies
     * of this binding.
     */
    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
    {
        // All four are member-injection dependencies, since the fragment is built with a
        // no-argument constructor and its fields are set afterwards.
        injectMembersBindings.add(this._executor);

        injectMembersBindings.add(this._storageUtils);

        injectMembersBindings.add(this._fileUtils);

        injectMembersBindings.add(this._preferencesService);
    }

    /**
     * Returns the fully injected instance.
     */
    @Override
    public StorageSelectorFragment get()
    {
        // Constructing the fragment already injects it from the application graph, so its fields
        // are set a second time here.
        final StorageSelectorFragment result = new StorageSelectorFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Populates all {@link javax.inject.Inject @Inject} injectable members of given object.
     */
    @Override
    public void injectMembers(final StorageSelectorFragment object)
    {
        // Assigns the package-visible @Inject fields directly, which requires this adapter to
        // share the fragment's package.
        object._executor = this._executor.get();

        object._storageUtils = this._storageUtils.get();

        object._fileUtils = this._fileUtils.get();

        object._preferencesService = this._preferencesService.get();
    }
}
