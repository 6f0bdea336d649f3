/*
 * Dagger binding that both constructs and member-injects ExtensibilityUtils. attach requests the
 * PreferencesService binding, and getDependencies lists it as a members-injection dependency. get
 * builds the object with its no-argument constructor and then calls injectMembers, so provided
 * instances already have _preferencesService set.
 */
package com.bosch.kitchenexperience.droid.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ExtensibilityUtils$$InjectAdapter extends Binding<ExtensibilityUtils> implements MembersInjector<ExtensibilityUtils>, Provider<ExtensibilityUtils> {
  private Binding<PreferencesService> _preferencesService;

  public ExtensibilityUtils$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.utils.ExtensibilityUtils", "members/com.bosch.kitchenexperience.droid.utils.ExtensibilityUtils", true, ExtensibilityUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.PreferencesService", ExtensibilityUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public ExtensibilityUtils get() {
    // The constructor leaves _preferencesService null; the injectMembers call on the next line
    // must follow before the instance is usable.
    ExtensibilityUtils result = new ExtensibilityUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExtensibilityUtils object) {
    // Can also be called on an instance created elsewhere to supply its preference service.
    object._preferencesService = _preferencesService.get();
  }

}
