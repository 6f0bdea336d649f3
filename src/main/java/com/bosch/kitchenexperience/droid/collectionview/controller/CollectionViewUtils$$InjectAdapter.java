/*
 * Supplies CollectionViewUtils instances to the Dagger object graph and fills their four injected
 * fields. attach must run first: it asks the Linker for the EntityFactory, SettingsService,
 * OperationFactory and HttpUtils bindings by their class-name keys. getDependencies then reports
 * those bindings to the graph, and get or injectMembers reads each binding's current value into
 * the matching field of the target object.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CollectionViewUtils$$InjectAdapter extends Binding<CollectionViewUtils> implements MembersInjector<CollectionViewUtils>, Provider<CollectionViewUtils> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<OperationFactory> _operationFactory;
  private Binding<HttpUtils> _httpUtils;

  public CollectionViewUtils$$InjectAdapter() {
    // The provide key is the class name and the members key adds the "members/" prefix. The true
    // flag marks the binding as a singleton, matching @Singleton on the class, so the graph keeps
    // a single instance.
    super("com.bosch.kitchenexperience.droid.collectionview.controller.CollectionViewUtils", "members/com.bosch.kitchenexperience.droid.collectionview.controller.CollectionViewUtils", true, CollectionViewUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.bosch.kitchenexperience.droid.model.factory.EntityFactory", CollectionViewUtils.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService", CollectionViewUtils.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.bosch.kitchenexperience.droid.operation.OperationFactory", CollectionViewUtils.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.HttpUtils", CollectionViewUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four bindings go into the members-injection set and none into the get set, because the
    // constructor takes no arguments and every dependency arrives through a field.
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_httpUtils);
  }

  @Override
  public CollectionViewUtils get() {
    // Construction and field injection happen together here, so an instance obtained through the
    // graph never has null dependency fields.
    CollectionViewUtils result = new CollectionViewUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionViewUtils object) {
    // These reads need attach to have resolved every binding first; before that the binding
    // references are null and this line throws NullPointerException.
    object._entityFactory = _entityFactory.get();
    object._settingsService = _settingsService.get();
    object._operationFactory = _operationFactory.get();
    object._httpUtils = _httpUtils.get();
  }
}
