/*
 * Builds and fills Publication instances for the Dagger object graph. attach must run first: it
 * resolves the bindings for the entity parser, the entity factory and the Entity members injector,
 * which get and injectMembers then read. get builds a Publication with its no-argument constructor
 * and hands it to injectMembers, which sets both fields and then injects inherited members.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dependency injection adapter for the Publication class.
 */
public final class Publication$$InjectAdapter extends Binding<Publication> implements MembersInjector<Publication>, Provider<Publication> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<Entity> supertype;

  public Publication$$InjectAdapter() {
    // The plain class name is the key for providing instances and the members/ key is for member
    // injection; false makes the binding non-singleton, so each get returns a new object.
    super("com.bosch.kitchenexperience.droid.model.Publication", "members/com.bosch.kitchenexperience.droid.model.Publication", false, com.bosch.kitchenexperience.droid.model.Publication.class);
  }

  @Override public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser", com.bosch.kitchenexperience.droid.model.Publication.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.model.factory.EntityFactory", com.bosch.kitchenexperience.droid.model.Publication.class, getClass().getClassLoader());
    // The extra arguments let the Entity members binding link even if Entity has no injections of
    // its own.
    supertype = (Binding<Entity>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.model.Entity", com.bosch.kitchenexperience.droid.model.Publication.class, getClass().getClassLoader(), false, true);
  }

  /**
   * getBindings stays empty because construction takes no arguments; all three are member
   * dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public com.bosch.kitchenexperience.droid.model.Publication get() {
    com.bosch.kitchenexperience.droid.model.Publication result = new com.bosch.kitchenexperience.droid.model.Publication();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(com.bosch.kitchenexperience.droid.model.Publication object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    supertype.injectMembers(object);
  }

}
