/*
 * Builds the single LoggingService instance for the Dagger graph and fills its five injected
 * fields. attach asks the linker for one binding per dependency by its class name key, and
 * getDependencies reports those bindings to the graph. get creates the service with its
 * no-argument constructor and then calls injectMembers, which assigns each field from its
 * binding's get. attach must run before get or injectMembers, because the binding fields are null
 * until it does.
 */
package com.bosch.kitchenexperience.droid.logging;

import com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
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
public final class LoggingService$$InjectAdapter
    extends Binding<LoggingService>
    implements Provider<LoggingService>, MembersInjector<LoggingService>
{
    // Each binding stays null until attach runs and is then used by getDependencies and
    // injectMembers.
    private Binding<SettingsService> _settingsService;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<HttpUtils> _httpUtils;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public LoggingService$$InjectAdapter()
    {
        // Passes the provide key, the members key, true as the singleton flag to match @Singleton
        // on the service, and the class being bound.
        super(
            "com.bosch.kitchenexperience.droid.logging.LoggingService",
            "members/com.bosch.kitchenexperience.droid.logging.LoggingService",
            true,
            LoggingService.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(final Linker linker)
    {
        // The key is the dependency's fully qualified class name; LoggingService.class is named as
        // the type requiring it, and this class's loader resolves it.
        this._settingsService = (Binding<SettingsService>)linker.requestBinding(
            "com.bosch.kitchenexperience.droid.configuration.SettingsService",
            LoggingService.class,
            getClass().getClassLoader());

        this._deviceUtils = (Binding<DeviceUtils>)linker.requestBinding(
            "com.bosch.kitchenexperience.droid.utils.DeviceUtils",
            LoggingService.class,
            getClass().getClassLoader());

        this._httpUtils = (Binding<HttpUtils>)linker.requestBinding(
            "com.bosch.kitchenexperience.droid.utils.HttpUtils",
            LoggingService.class,
            getClass().getClassLoader());

        this._analyticsTracker = (Binding<AnalyticsTracker>)linker.requestBinding(
            "com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker",
            LoggingService.class,
            getClass().getClassLoader());

        this._backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding(
            "com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor",
            LoggingService.class,
            getClass().getClassLoader());
    }

    /**
     * Used internally gather a complete list of the transitive dependencies
     * of this binding.
     */
    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
    {
        // All five go into the member-injection set and none into getBindings, since the
        // constructor takes no arguments.
        injectMembersBindings.add(this._settingsService);

        injectMembersBindings.add(this._deviceUtils);

        injectMembersBindings.add(this._httpUtils);

        injectMembersBindings.add(this._analyticsTracker);

        injectMembersBindings.add(this._backgroundExecutor);
    }

    /**
     * Returns the fully injected instance.
     */
    @Override
    public LoggingService get()
    {
        // Fields are injected after construction, so the constructor itself must not use them.
        final LoggingService result = new LoggingService();
        injectMembers(result);
        return result;
    }

    /**
     * Populates all {@link javax.inject.Inject @Inject} injectable members of given object.
     */
    @Override
    public void injectMembers(final LoggingService object)
    {
        // Fields are assigned in declaration order; each binding's get supplies the instance the
        // graph provides for that type.
        object._settingsService = this._settingsService.get();

        object._deviceUtils = this._deviceUtils.get();

        object._httpUtils = this._httpUtils.get();

        object._analyticsTracker = this._analyticsTracker.get();

        object._backgroundExecutor = this._backgroundExecutor.get();
    }
}
