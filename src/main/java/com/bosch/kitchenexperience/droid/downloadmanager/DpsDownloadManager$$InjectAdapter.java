/*
 * Supplies DpsDownloadManager instances to the injection graph and fills the manager's three
 * injected fields. The linker first calls attach, which looks up the bindings for the runnable
 * factory, the logging service and the network utilities by class-name key. getDependencies then
 * reports those bindings. get builds a manager with its no-argument constructor and passes it to
 * injectMembers, which copies each binding's value into the matching field.
 */
package com.bosch.kitchenexperience.droid.downloadmanager;

import com.bosch.kitchenexperience.droid.logging.LoggingService;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsDownloadManager$$InjectAdapter
        extends Binding<DpsDownloadManager>
        implements MembersInjector<DpsDownloadManager>, Provider<DpsDownloadManager> {

    // Values used as a cache for logical bindings

    private Binding<DpsDownloadRunnableFactory> _downloadRunnableFactory;
    private Binding<LoggingService> _loggingService;
    private Binding<NetworkUtils> _networkUtils;

    public DpsDownloadManager$$InjectAdapter() {
        // The arguments are the provide key, the members-injection key, the singleton flag (true,
        // matching the class's @Singleton) and the class that requires the binding.
        super("com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadManager", "members/com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadManager", true, DpsDownloadManager.class);
    }

    /**
     * The three binding fields stay null until this runs, so get and injectMembers fail if they
     * are called before the linker attaches.
     */
    @Override
    public void attach(Linker linker) {
        // Link the logical bindings to values in the linker
        _downloadRunnableFactory = (Binding<DpsDownloadRunnableFactory>)linker.requestBinding("com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadRunnableFactory",
                DpsDownloadManager.class, getClass().getClassLoader());
        _loggingService = (Binding<LoggingService>)linker.requestBinding("com.bosch.kitchenexperience.droid.logging.LoggingService",
                DpsDownloadManager.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.NetworkUtils",
                DpsDownloadManager.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // These are listed only as members-injection dependencies, since the constructor takes no
        // arguments; getBindings gets nothing.
        injectMembersBindings.add(_downloadRunnableFactory);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_networkUtils);
    }

    @Override
    public DpsDownloadManager get() {
        // Create the object
        DpsDownloadManager result = new DpsDownloadManager();

        // Inject its fields (on the object)
        injectMembers(result);

        return result;
    }

    @Override
    public void injectMembers(DpsDownloadManager object) {
        // Inject fields on the provided object using the logical bindings from the linker
        object._downloadRunnableFactory = _downloadRunnableFactory.get();
        object._loggingService = _loggingService.get();
        object._networkUtils = _networkUtils.get();
    }

}
