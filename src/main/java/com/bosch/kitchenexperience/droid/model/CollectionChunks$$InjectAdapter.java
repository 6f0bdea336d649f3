package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.operation.helpers.CollectionDependencyHelper;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.ExceptionUtils;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A lightweight, code-generated extension of {@link dagger.MembersInjector} for
 * a single target class. This class is:
 * <ul>
 * <li>Used to inject members into instances of
 * {@link com.bosch.kitchenexperience.droid.model.CollectionChunks}, which
 * have {@link javax.inject.Inject @Inject} annotations on members.</li>
 * <li>Must be linked into an {@link dagger.ObjectGraph} to do members
 * injection.</li>
 * </ul>
 */
public final class CollectionChunks$$InjectAdapter extends Binding<CollectionChunks> implements MembersInjector<CollectionChunks> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<CollectionDependencyHelper> _helper;
  private Binding<EntitlementHelper> _entitlementHelper;

  public CollectionChunks$$InjectAdapter() {
    // The key has the form "members/" followed by the class name, which marks a members-only
    // binding. The false argument means it is not a singleton.
    super(null, "members/com.bosch.kitchenexperience.droid.model.CollectionChunks", false, com.bosch.kitchenexperience.droid.model.CollectionChunks.class);
  }

  /**
   * Links the MembersBinding in the {@link dagger.ObjectGraph}, the
   * deps of the ObjectGraph are used to get the values for the
   * real members that we're going to inject.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) { 
    // The binding keys are the fully qualified type names and must match the field types in
    // CollectionChunks.
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.model.factory.EntityFactory", com.bosch.kitchenexperience.droid.model.CollectionChunks.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.HttpUtils", com.bosch.kitchenexperience.droid.model.CollectionChunks.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService", com.bosch.kitchenexperience.droid.model.CollectionChunks.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser", com.bosch.kitchenexperience.droid.model.CollectionChunks.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DatabaseUtils", com.bosch.kitchenexperience.droid.model.CollectionChunks.class, getClass().getClassLoader());
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.ExceptionUtils", com.bosch.kitchenexperience.droid.model.CollectionChunks.class, getClass().getClassLoader());
    _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.helpers.CollectionDependencyHelper", com.bosch.kitchenexperience.droid.model.CollectionChunks.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper", com.bosch.kitchenexperience.droid.model.CollectionChunks.class, getClass().getClassLoader());
  }

  /**
   * Add our dependencies to the list as well
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_exceptionUtils);
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(_entitlementHelper);
  }

  /**
   * We do member injection by integrating our injections from our deps onto
   * the given argument.
   */
  @Override public void injectMembers(CollectionChunks object) {
    object._entityFactory = _entityFactory.get();
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityParser = _entityParser.get();
    object._databaseUtils = _databaseUtils.get();
    object._exceptionUtils = _exceptionUtils.get();
    object._helper = _helper.get();
    object._entitlementHelper = _entitlementHelper.get();
  }

}
