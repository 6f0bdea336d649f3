/*
 * Wires StorageUtils into the dependency graph. attach resolves seven bindings through the Linker
 * by class-name key, and getDependencies reports them for graph checks. get builds an instance by
 * calling the four-argument constructor and then filling three fields through injectMembers.
 * attach must run before get or injectMembers, because until then every binding field is null.
 * Constructor-argument bindings are reported as get dependencies and field bindings as
 * member-injection dependencies, matching how StorageUtils receives each one.
 */
package com.bosch.kitchenexperience.droid.utils;

import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding<com.bosch.kitchenexperience.droid.utils.StorageUtils> implementation which satisfies
 * JSR-330 injection requests for{@link com.bosch.kitchenexperience.droid.utils.StorageUtils} instances.
 * Annotate the {@link com.bosch.kitchenexperience.droid.utils.StorageUtils} with {@code @Inject}.
 */
public final  class StorageUtils$$InjectAdapter extends Binding<StorageUtils> implements MembersInjector<StorageUtils>, Provider<StorageUtils> {
  /**
   * Holders for the resolved dependencies; all stay null until attach assigns them. The first
   * three feed fields, and the other four feed the constructor.
   */
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<FileUtils> fileUtilsBinding;
  private Binding<StorageLocationFactory> storageLocationFactoryBinding;
  private Binding<ActivityLifecycleService> activityLifecycleServiceBinding;
  private Binding<BackgroundExecutor> backgroundExecutorBinding;
  private Binding<SharedPreferencesFactory> sharedPreferencesFactoryBinding;
  private Binding<SignalFactory> signalFactoryBinding;


  public StorageUtils$$InjectAdapter() {
    // The first key names the provided type and the second the members-injection entry. True marks
    // the binding as a singleton, matching the @Singleton on StorageUtils.
    super("com.bosch.kitchenexperience.droid.utils.StorageUtils", "members/com.bosch.kitchenexperience.droid.utils.StorageUtils", true, StorageUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */

  @SuppressWarnings("unchecked") // Required casts
  public void attach(Linker linker) {
    // Each key is a fully qualified class name, so renaming or moving a dependency type means
    // updating these strings. StorageUtils.class is passed as the requesting class, and lookups
    // use this adapter's class loader.
    sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.SharedPreferencesFactory", StorageUtils.class, getClass().getClassLoader());
    backgroundExecutorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", StorageUtils.class, getClass().getClassLoader());
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", StorageUtils.class, getClass().getClassLoader());
    activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.ActivityLifecycleService", StorageUtils.class, getClass().getClassLoader());
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DeviceUtils", StorageUtils.class, getClass().getClassLoader());
    fileUtilsBinding = (Binding<FileUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FileUtils", StorageUtils.class, getClass().getClassLoader());
    storageLocationFactoryBinding = (Binding<StorageLocationFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.StorageLocationFactory", StorageUtils.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactoryBinding);
    getBindings.add(backgroundExecutorBinding);
    getBindings.add(signalFactoryBinding);
    getBindings.add(activityLifecycleServiceBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(fileUtilsBinding);
    injectMembersBindings.add(storageLocationFactoryBinding);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * Provider.get().
   */

  public StorageUtils get() {
    // Constructor arguments are resolved first and field injection happens afterwards.
    // StorageUtils' constructor therefore cannot use _deviceUtils, _fileUtils or
    // _storageLocationFactory, which stay null until injectMembers runs.
    StorageUtils result = new StorageUtils(sharedPreferencesFactoryBinding.get(), backgroundExecutorBinding.get(), signalFactoryBinding.get(), activityLifecycleServiceBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any @Inject annotated fields in the given instance,
   * satisfying the contract for MembersInjector.injectMembers().
   */

  public void injectMembers(StorageUtils object) {
    // Assigns StorageUtils' package-private fields directly, so this adapter must stay in the same
    // package; any values already present are overwritten.
    object._deviceUtils = deviceUtilsBinding.get();
    object._fileUtils = fileUtilsBinding.get();
    object._storageLocationFactory = storageLocationFactoryBinding.get();
  }

}
