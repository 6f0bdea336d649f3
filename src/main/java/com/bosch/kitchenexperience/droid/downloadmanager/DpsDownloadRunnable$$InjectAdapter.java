/*
 * Dagger member-injection binding that fills the four injected helper fields of
 * DpsDownloadRunnable. attach resolves each dependency by its class-name key through the Linker.
 * getDependencies reports those bindings to the graph, and injectMembers copies each binding's
 * instance into the runnable's package-visible fields. attach must run before injectMembers, or
 * the binding fields are still null.
 */
package com.bosch.kitchenexperience.droid.downloadmanager;

import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.logging.LoggingService;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsDownloadRunnable$$InjectAdapter
    extends Binding<DpsDownloadRunnable>
    implements MembersInjector<DpsDownloadRunnable> {
    
    private Binding<HttpUtils> _httpUtils;
    private Binding<LoggingService> _loggingService;
    private Binding<FileUtils> _fileUtils;
    private Binding<EntitlementHelper> _entitlementHelper;

    public DpsDownloadRunnable$$InjectAdapter() {
        // The null provide key and the members-only key register this binding for field injection
        // alone. The false flag marks it as not a singleton.
        super(null, "members/com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadRunnable", false, DpsDownloadRunnable.class);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key is the fully qualified class name of the field's type. The Linker links the
        // returned bindings, so get() on these fields is only meaningful after linking has
        // finished.
        _httpUtils        = (Binding<HttpUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.HttpUtils", DpsDownloadRunnable.class, getClass().getClassLoader());
        _loggingService   = (Binding<LoggingService>)linker.requestBinding("com.bosch.kitchenexperience.droid.logging.LoggingService", DpsDownloadRunnable.class, getClass().getClassLoader());
        _fileUtils        = (Binding<FileUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FileUtils", DpsDownloadRunnable.class, getClass().getClassLoader());
        _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper", DpsDownloadRunnable.class, getClass().getClassLoader());
    }
    
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four go into the members-injection set rather than the get set, because they are
        // assigned to fields instead of being passed to a constructor.
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_entitlementHelper);
    }
    
    @Override
    public void injectMembers(DpsDownloadRunnable object) {
        object._httpUtils        = _httpUtils.get();
        object._loggingService   = _loggingService.get();
        object._fileUtils        = _fileUtils.get();
        object._entitlementHelper = _entitlementHelper.get();
    }
}
