/*
 * Dagger binding that creates EntitlementParser and fills its _jsonFactory field. attach looks up
 * the JsonFactory binding. get calls the no-argument constructor and then injectMembers, which
 * copies the factory from that binding into the field. attach must run before get or
 * injectMembers, or _jsonFactory here is still null.
 */
package com.bosch.kitchenexperience.droid.entitlement;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class EntitlementParser$$InjectAdapter extends Binding<EntitlementParser> implements Provider<EntitlementParser>, MembersInjector<EntitlementParser> {
  private Binding<JsonFactory> _jsonFactory;

  public EntitlementParser$$InjectAdapter() {
    // Passes the provider key, the members-injection key, a singleton flag of true and the class.
    super("com.bosch.kitchenexperience.droid.entitlement.EntitlementParser", "members/com.bosch.kitchenexperience.droid.entitlement.EntitlementParser", true, EntitlementParser.class);
  }

  @Override
  public void attach(Linker linker) {
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", EntitlementParser.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_jsonFactory);
  }

  @Override
  public EntitlementParser get() {
    EntitlementParser result = new EntitlementParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementParser object) {
    object._jsonFactory = _jsonFactory.get();
  }

}
