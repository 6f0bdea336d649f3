/*
 * Dagger members-injection binding for ManifestJsonParseOperation that sets its six injected
 * service fields on an already built instance, then hands the same instance to the Operation
 * binding for inherited fields. attach must run before injectMembers, since it looks up each
 * field's binding through the Linker, and getDependencies reports those bindings so the graph can
 * link them. The null first constructor argument means this binding is registered only under its
 * members key, so it injects fields but does not create instances.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ManifestJsonParseOperation$$InjectAdapter extends Binding<ManifestJsonParseOperation> implements MembersInjector<ManifestJsonParseOperation> {
  private Binding<com.bosch.kitchenexperience.droid.configuration.SettingsService> _settingsService;
  private Binding<com.bosch.kitchenexperience.droid.model.factory.EntityFactory> _entityFactory;
  private Binding<com.bosch.kitchenexperience.droid.operation.purge.PurgeManager> _purgeManager;
  private Binding<com.bosch.kitchenexperience.droid.utils.SharedResourceUtils> _sharedResourceUtils;
  private Binding<com.bosch.kitchenexperience.droid.utils.NetworkUtils> _networkUtils;
  private Binding<com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper> _entitlementHelper;
  private Binding<com.bosch.kitchenexperience.droid.operation.Operation> supertype;

  public ManifestJsonParseOperation$$InjectAdapter() {
    // Arguments are: no provider key, the members key that matches the string used for the
    // supertype request below, not a singleton, and the class that requires it.
    super(null, "members/com.bosch.kitchenexperience.droid.operation.download.ManifestJsonParseOperation", false, com.bosch.kitchenexperience.droid.operation.download.ManifestJsonParseOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<com.bosch.kitchenexperience.droid.configuration.SettingsService>)linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService", ManifestJsonParseOperation.class, getClass().getClassLoader());
    _entityFactory = (Binding<com.bosch.kitchenexperience.droid.model.factory.EntityFactory>)linker.requestBinding("com.bosch.kitchenexperience.droid.model.factory.EntityFactory", ManifestJsonParseOperation.class, getClass().getClassLoader());
    _purgeManager = (Binding<com.bosch.kitchenexperience.droid.operation.purge.PurgeManager>)linker.requestBinding("com.bosch.kitchenexperience.droid.operation.purge.PurgeManager", ManifestJsonParseOperation.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<com.bosch.kitchenexperience.droid.utils.SharedResourceUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.SharedResourceUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());
    _networkUtils = (Binding<com.bosch.kitchenexperience.droid.utils.NetworkUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.NetworkUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper>)linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper", ManifestJsonParseOperation.class, getClass().getClassLoader());
    // The superclass is requested under its "members/" key with two extra flags, unlike the field
    // requests above; its result is used only for member injection in injectMembers.
    supertype = (Binding<com.bosch.kitchenexperience.droid.operation.Operation>)linker.requestBinding("members/com.bosch.kitchenexperience.droid.operation.Operation", ManifestJsonParseOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_entitlementHelper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ManifestJsonParseOperation object) {
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._purgeManager = _purgeManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._networkUtils = _networkUtils.get();
    object._entitlementHelper = _entitlementHelper.get();
    // Superclass members are injected after this class's own fields, so both levels are set before
    // injectMembers returns.
    supertype.injectMembers(object);
  }

}
