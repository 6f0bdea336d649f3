/*
 * Dagger binding that builds and member-injects DynamicBanner: attach resolves the
 * EntityDeliveryServiceParser binding and the members binding of the DynamicContent superclass,
 * getDependencies reports both as member-injection dependencies, and get constructs a banner with
 * the package-private constructor and then injects it. attach must run before get or
 * injectMembers.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DynamicBanner$$InjectAdapter extends Binding<DynamicBanner>
    implements MembersInjector<DynamicBanner>, Provider<DynamicBanner> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<DynamicContent> supertype;

  public DynamicBanner$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.model.DynamicBanner", "members/com.bosch.kitchenexperience.droid.model.DynamicBanner", false, com.bosch.kitchenexperience.droid.model.DynamicBanner.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser", com.bosch.kitchenexperience.droid.model.DynamicBanner.class, getClass().getClassLoader());
    // The "members/" key requests field injection only, so the DynamicContent fields are filled on
    // the banner itself rather than on a new superclass object.
    supertype = (Binding<DynamicContent>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.model.DynamicContent", com.bosch.kitchenexperience.droid.model.DynamicBanner.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }

  @Override
  public com.bosch.kitchenexperience.droid.model.DynamicBanner get() {
    com.bosch.kitchenexperience.droid.model.DynamicBanner result = new com.bosch.kitchenexperience.droid.model.DynamicBanner();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.bosch.kitchenexperience.droid.model.DynamicBanner object) {
    object._entityParser = _entityParser.get();
    // Sets the subclass field first, then lets the supertype binding fill the inherited fields of
    // the same object.
    supertype.injectMembers(object);
  }

}
