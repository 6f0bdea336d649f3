/*
 * Wires the three @Inject fields of AnalyticsAppEvents into Dagger's object graph. The linker
 * first calls attach to look up a binding for each field type. getDependencies then reports those
 * bindings as members-injection dependencies, and get or injectMembers reads their values into the
 * target's fields. attach must run before get or injectMembers, because the three binding fields
 * stay null until then.
 */
package com.bosch.kitchenexperience.droid.analytics;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Generated class to inject properties from the AnalyticsAppEvents class.
 */
public final class AnalyticsAppEvents$$InjectAdapter extends Binding<AnalyticsAppEvents>
     implements MembersInjector<AnalyticsAppEvents>, Provider<AnalyticsAppEvents> {
  private Binding<ActivityLifecycleService> _activityLifecycleService ;
  private Binding<AnalyticsTracker> _tracker ;
  private Binding<SettingsService> _settingsService;

  public AnalyticsAppEvents$$InjectAdapter() {
    // The first key provides the class by name and the members/ prefixed key covers field
    // injection; true marks the binding as a singleton, matching @Singleton on the class.
    super("com.bosch.kitchenexperience.droid.analytics.AnalyticsAppEvents", "members/com.bosch.kitchenexperience.droid.analytics.AnalyticsAppEvents", true, AnalyticsAppEvents.class);
  }
  
  /**
   * Attach.
   *
   * @param linker the linker
   */
  @Override
  public void attach(Linker linker) {
    // Each request names its dependency by fully qualified class name, passes AnalyticsAppEvents
    // as the class that requires it, and resolves through this adapter's class loader.
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding(
      "com.bosch.kitchenexperience.droid.utils.ActivityLifecycleService", AnalyticsAppEvents.class,
        getClass().getClassLoader());
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding(
        "com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker", AnalyticsAppEvents.class,
        getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding(
        "com.bosch.kitchenexperience.droid.configuration.SettingsService", AnalyticsAppEvents.class,
        getClass().getClassLoader());
  }
  
  /**
   * Gets the dependencies.
   *
   * @param getBindings the get bindings
   * @param injectMembersBindings the inject members bindings
   */
  @Override
  public void getDependencies(
    Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into injectMembersBindings rather than getBindings, because they are filled as
    // fields and the no-argument constructor takes no arguments.
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_settingsService);
  }
  
  /**
   * Creates a new instance and injects its members.
   *
   * @return the injected AnalyticsAppEvents instance.
   */
  @Override
  public AnalyticsAppEvents get() {
    AnalyticsAppEvents result = new AnalyticsAppEvents();
    injectMembers(result);
    return result;
  }
  
  /**
   * Inject members.
   *
   * @param object the object
   */
  @Override
  public void injectMembers(AnalyticsAppEvents object) {
    object._activityLifecycleService = _activityLifecycleService.get();
    object._tracker = _tracker.get();
    object._settingsService = _settingsService.get();
  }
}
