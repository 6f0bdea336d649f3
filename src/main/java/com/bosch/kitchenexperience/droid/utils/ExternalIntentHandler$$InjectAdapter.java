package com.bosch.kitchenexperience.droid.utils;

import com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ExternalIntentHandler>} implementation which satisfies
 * JIT bindings and runs annotation processors to create the object for this given class.
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler>
    implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler> {

    /**
     * Bindings are null until attach links them; get and injectMembers must not run before that.
     */
    private Binding<AnalyticsTracker> _tracker;
    private Binding<FileUtils> _fileUtils;
    private Binding<UriUtils> _uriUtils;

    public ExternalIntentHandler$$InjectAdapter() {
        // Arguments are the provider key, the members-injection key, a singleton flag set from the
        // class's @Singleton, and the class whose fields are injected.
        super("com.bosch.kitchenexperience.droid.utils.ExternalIntentHandler", "members/com.bosch.kitchenexperience.droid.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified class names; a rename of any dependency class must change these
        // strings, or linking fails.
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker", ExternalIntentHandler.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FileUtils", ExternalIntentHandler.class, getClass().getClassLoader());
        _uriUtils = (Binding<UriUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.UriUtils", ExternalIntentHandler.class, getClass().getClassLoader());
    }

    /**
     * Used internally gather the dependency graph into the set passed in.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three are field injections, so they go to the members set and getBindings stays
        // empty.
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_uriUtils);
    }

    /**
     * Returns the fully provisioned instance satisfying the contract for {@code Provider<ExternalIntentHandler>}.
     */
    @Override
    public ExternalIntentHandler get() {
        // The constructor already injects itself through the application graph; injectMembers then
        // sets the same three fields again from these bindings.
        ExternalIntentHandler result = new ExternalIntentHandler();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * satisfying the contract for {@code Provider<ExternalIntentHandler>}.
     */
    @Override
    public void injectMembers(ExternalIntentHandler object) {
        object._tracker = _tracker.get();
        object._fileUtils = _fileUtils.get();
        object._uriUtils = _uriUtils.get();
    }

}
