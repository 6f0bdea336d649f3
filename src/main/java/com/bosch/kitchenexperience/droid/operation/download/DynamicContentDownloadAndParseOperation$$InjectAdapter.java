/*
 * Supplies Dagger's field injection for DynamicContentDownloadAndParseOperation. attach looks up
 * bindings by key for the four injected fields and for the superclass's members. getDependencies
 * reports those bindings to the graph. injectMembers then copies each binding's value into an
 * existing operation before handing it to the superclass binding. attach must run before
 * injectMembers, because the binding fields start out null.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.logging.LoggingService;
import com.bosch.kitchenexperience.droid.utils.FontUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dependency Injection members adapter for DynamicContentDownloadAndParseOperation
 *
 */
public final class DynamicContentDownloadAndParseOperation$$InjectAdapter extends Binding<DynamicContentDownloadAndParseOperation>
                                                                           implements MembersInjector<DynamicContentDownloadAndParseOperation> {

    /**
     * Binding for the superclass's own injected fields; its key carries the "members/" prefix, so
     * it fills fields rather than constructing an instance.
     */
    private Binding<AbstractDynamicContentDownloadOperation> supertype;
    private Binding<BackgroundExecutor> _executor;
    private Binding<LoggingService> _loggingService;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<FontUtils> _fontUtils;

    public DynamicContentDownloadAndParseOperation$$InjectAdapter() {
        // A null provide key plus a "members/" key make this binding inject fields of an
        // already-built operation only; false marks it as not a singleton.
        super(null,
              "members/com.bosch.kitchenexperience.droid.operation.download.DynamicContentDownloadAndParseOperation",
              false,
              DynamicContentDownloadAndParseOperation.class);
    }

    /* (non-Javadoc)
     * @see dagger.internal.Binding#attach(dagger.internal.Linker)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _executor =  (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
        _loggingService =  (Binding<LoggingService>) linker.requestBinding("com.bosch.kitchenexperience.droid.logging.LoggingService", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
        _chromeCustomization =  (Binding<ChromeCustomization>) linker.requestBinding("com.bosch.kitchenexperience.droid.chrome.ChromeCustomization", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
        _fontUtils =  (Binding<FontUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FontUtils", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
        // The trailing false lets this resolve even if the superclass declares no injected fields
        // of its own.
        supertype =  (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.operation.download.AbstractDynamicContentDownloadOperation", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader(), false, true);
    }

    /* (non-Javadoc)
     * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five bindings go into injectMembersBindings and none into getBindings, since they
        // feed field injection, not construction.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(_fontUtils);
        injectMembersBindings.add(supertype);
    }

    /* (non-Javadoc)
     * @see dagger.MembersInjector#injectMembers(java.lang.Object)
     */
    @Override
    public void injectMembers(DynamicContentDownloadAndParseOperation object) {
        // Assigns the fields directly, so the target fields must remain visible to this package.
        object._executor = _executor.get();
        object._loggingService = _loggingService.get();
        object._chromeCustomization = _chromeCustomization.get();
        object._fontUtils = _fontUtils.get();
        // The superclass's fields are filled after this class's own four.
        supertype.injectMembers(object);
    }
}
