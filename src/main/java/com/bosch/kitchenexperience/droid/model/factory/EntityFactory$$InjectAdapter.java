/*
 * Dagger binding for EntityFactory: it builds an instance with the no-argument constructor and
 * then fills the factory's four injected fields. The linker calls attach first, which resolves one
 * binding per dependency by its key. getDependencies reports those bindings so the graph can check
 * them. get and injectMembers read from the resolved bindings, so both depend on attach having
 * run.
 */
package com.bosch.kitchenexperience.droid.model.factory;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<EntityFactory>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the EntityFactory class members
 * </ul>
 */
public final class EntityFactory$$InjectAdapter extends Binding<EntityFactory>
    implements MembersInjector<EntityFactory>, Provider<EntityFactory> {
  /**
   * Resolved in attach and null until then; injectMembers reads all four on every call.
   */
  private Binding<ObjectGraph> _applicationGraph;
  private Binding<OperationFactory> _operationFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;

  public EntityFactory$$InjectAdapter() {
    // Registers the provider key and the members key for the class; the true flag marks the
    // binding as a singleton, matching the @Singleton annotation on EntityFactory.
    super("com.bosch.kitchenexperience.droid.model.factory.EntityFactory", "members/com.bosch.kitchenexperience.droid.model.factory.EntityFactory", true, EntityFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each dependency is requested by its fully qualified key, with EntityFactory as the requiring
    // class and this adapter's class loader.
    _applicationGraph = (Binding<ObjectGraph>)linker.requestBinding("dagger.ObjectGraph", EntityFactory.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.bosch.kitchenexperience.droid.operation.OperationFactory", EntityFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService", EntityFactory.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.HttpUtils", EntityFactory.class, getClass().getClassLoader());
  }

  /**
   * Used internally get dependencies
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members set, not the getBindings set, because the factory receives them
    // through field injection rather than constructor arguments.
    injectMembersBindings.add(_applicationGraph);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
  }

  /**
   * Returns the fully provisioned instance.
   */
  @Override
  public EntityFactory get() {
    EntityFactory result = new EntityFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the members of the supplied instance.
   */
  @Override
  public void injectMembers(EntityFactory object) {
    object._applicationGraph = _applicationGraph.get();
    object._operationFactory = _operationFactory.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
  }
}
