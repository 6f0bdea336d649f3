package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ContentElement>} implementation which satisfies
 * the Dagger dependency graph for {@code ContentElement}.
 */
public final class ContentElement$$InjectAdapter extends Binding<ContentElement> implements MembersInjector<ContentElement>, Provider<ContentElement> {
  /**
   * Resolved in attach and read in injectMembers. The supertype binding fills the members declared
   * by Entity.
   */
  private Binding<EntitlementService> _entitlementService;
  private Binding<Entity> supertype;

  public ContentElement$$InjectAdapter() {
    // The third argument marks the binding as not a singleton, so each get() builds a new
    // instance.
    super("com.bosch.kitchenexperience.droid.model.ContentElement<T>", "members/com.bosch.kitchenexperience.droid.model.ContentElement", false, ContentElement.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementService", ContentElement.class, getClass().getClassLoader());
    supertype = (Binding<Entity>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.model.Entity", ContentElement.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Visits all the dependencies for graph traversal.
   *
   * @param getBindings          injected dependencies required to construct instances of this
   *                             type
   * @param injectMembersBindings injected dependencies required to inject an existing
   *                             instance
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully injected instance described by this binding.
   */
  @Override
  public ContentElement get() {
    // Uses the package-private no-arg constructor, with members injected right after.
    ContentElement result = new ContentElement();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the dependencies of {@code object} described by this binding.
   */
  @Override
  public void injectMembers(ContentElement object) {
    object._entitlementService = _entitlementService.get();
    // The subclass field is set first, then Entity's members are injected.
    supertype.injectMembers(object);
  }

}
