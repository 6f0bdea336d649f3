/*
 * Dagger binding that builds ActivityLifecycleService through constructor injection. attach looks
 * up the MainApplication and SignalFactory bindings through the Linker by type key, and
 * getDependencies reports both as get-time dependencies. get then asks each binding for its
 * instance and passes both to the constructor, so attach must run before get.
 */
package com.bosch.kitchenexperience.droid.utils;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection binding for {@link ActivityLifecycleService} class.
 */
public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // The first key is used to provide the service and the second for members injection. The true
    // flag marks the binding as a singleton, matching the class's @Singleton.
    super("com.bosch.kitchenexperience.droid.utils.ActivityLifecycleService", "members/com.bosch.kitchenexperience.droid.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    app = (Binding<MainApplication>) linker.requestBinding("com.bosch.kitchenexperience.droid.MainApplication", ActivityLifecycleService.class, getClass().getClassLoader());
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", ActivityLifecycleService.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  @Override
  public ActivityLifecycleService get() {
    ActivityLifecycleService result = new ActivityLifecycleService(app.get(), signalFactory.get());
    return result;
  }
}
