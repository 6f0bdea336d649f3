package com.bosch.kitchenexperience.droid.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that injects fields annotated with {@code @Inject}.
 * 
 * This class is instantiated by Dagger. It creates bindings for each field, looks up their
 * dependencies, and injects them when methods on this are invoked.
 */
public final class SharedResource$$InjectAdapter extends Binding<SharedResource> implements MembersInjector<SharedResource>, Provider<SharedResource> {
  /**
   * Binding for Entity's members, to which all injection of this class is delegated.
   */
  private Binding<Entity> supertype;

  public SharedResource$$InjectAdapter() {
    // The false flag marks this binding as not a singleton, so each get() builds a new instance.
    super("com.bosch.kitchenexperience.droid.model.SharedResource", "members/com.bosch.kitchenexperience.droid.model.SharedResource", false, com.bosch.kitchenexperience.droid.model.SharedResource.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Requests Entity's members binding, naming SharedResource as the requester.
    supertype = (Binding<Entity>)linker.requestBinding("members/com.bosch.kitchenexperience.droid.model.Entity", com.bosch.kitchenexperience.droid.model.SharedResource.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally retrieve a list of dependencies of the
   * {@code provides} field of this {@link Binding} to be
   * later used by the object graph to assemble dependencies for us.
   * 
   * Called after {@link #attach(Linker) attach}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the supertype is listed because SharedResource's own @Inject fields are static and
    // injected elsewhere.
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully injected instance of {@code SharedResource} for the object graph.
   * This method is called by the object graph when we are asked to inject dependencies
   * into another object that requires an instance of this type.
   */
  @Override
  public com.bosch.kitchenexperience.droid.model.SharedResource get() {
    // Calls the package-private no-arg constructor, which is why this adapter sits in the same
    // package.
    com.bosch.kitchenexperience.droid.model.SharedResource result = new com.bosch.kitchenexperience.droid.model.SharedResource();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * as well as any supertype fields.
   * 
   * Called each time a new instance of this class is instantiated.
   */
  @Override
  public void injectMembers(com.bosch.kitchenexperience.droid.model.SharedResource object) {
    // Only Entity's instance fields are injected; the static fields are left to
    // SharedResource$$StaticInjection.
    supertype.injectMembers(object);
  }
}
