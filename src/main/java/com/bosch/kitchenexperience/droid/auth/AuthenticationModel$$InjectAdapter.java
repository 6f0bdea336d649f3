/*
 * Builds the singleton AuthenticationModel for Dagger and fills its five injected fields. attach
 * requests seven bindings by key. getDependencies splits them into the two constructor arguments,
 * SignalFactory and AuthenticationProvider, and the five field dependencies. get constructs the
 * model from the constructor pair and then calls injectMembers, so the fields are set only after
 * the constructor has returned. attach must have run before get or injectMembers, since every
 * binding field starts out null.
 */
package com.bosch.kitchenexperience.droid.auth;

import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationModel$$InjectAdapter extends Binding<AuthenticationModel> implements MembersInjector<AuthenticationModel>, Provider<AuthenticationModel> {
  /**
   * These two feed the constructor and are resolved inside get before the model exists.
   */
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<AuthenticationProvider> authenticationProviderBinding;
  /**
   * These five are copied into the model's package-private fields by injectMembers.
   */
  private Binding<OperationFactory> operationFactoryBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<PinManager> pinManagerBinding;
  private Binding<DatabaseUtils> databaseUtilsBinding;
  private Binding<SettingsService> settingsServiceBinding;

  public AuthenticationModel$$InjectAdapter() {
    // The true flag marks the binding as a singleton, in line with the model's @Singleton
    // annotation.
    super("com.bosch.kitchenexperience.droid.auth.AuthenticationModel", "members/com.bosch.kitchenexperience.droid.auth.AuthenticationModel", true, AuthenticationModel.class);
  }

  @Override
  public void attach(Linker linker) {
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", AuthenticationModel.class, getClass().getClassLoader());
    authenticationProviderBinding = (Binding<AuthenticationProvider>) linker.requestBinding("com.bosch.kitchenexperience.droid.auth.AuthenticationProvider", AuthenticationModel.class, getClass().getClassLoader());
    operationFactoryBinding = (Binding<OperationFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.OperationFactory", AuthenticationModel.class, getClass().getClassLoader());
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", AuthenticationModel.class, getClass().getClassLoader());
    pinManagerBinding = (Binding<PinManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager", AuthenticationModel.class, getClass().getClassLoader());
    databaseUtilsBinding = (Binding<DatabaseUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DatabaseUtils", AuthenticationModel.class, getClass().getClassLoader());
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService", AuthenticationModel.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments are reported in the get set, because get needs their values to create
    // the instance.
    getBindings.add(signalFactoryBinding);
    getBindings.add(authenticationProviderBinding);
    // Field dependencies go in the members set, because only injectMembers reads them.
    injectMembersBindings.add(operationFactoryBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(pinManagerBinding);
    injectMembersBindings.add(databaseUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
  }

  @Override
  public AuthenticationModel get() {
    // The arguments follow the constructor's order: the signal factory first, then the provider.
    // The constructor adds its change handler to the provider's signal straight away.
    AuthenticationModel result = new AuthenticationModel(signalFactoryBinding.get(), authenticationProviderBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationModel object) {
    // The model's handler for provider changes reads _settingsService and _pinManager, so these
    // assignments must have run before any such change is handled.
    object._operationFactory = operationFactoryBinding.get();
    object._executor = executorBinding.get();
    object._pinManager = pinManagerBinding.get();
    object._databaseUtils = databaseUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
  }

}
