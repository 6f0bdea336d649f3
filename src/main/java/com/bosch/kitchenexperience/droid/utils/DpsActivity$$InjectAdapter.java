/*
 * Dagger members-injection binding for DpsActivity. attach resolves the PurchasingService binding
 * through the linker, and getDependencies reports it as a member dependency. injectMembers then
 * writes the current instance into the activity's _purchasingService field.
 */
package com.bosch.kitchenexperience.droid.utils;

import com.bosch.kitchenexperience.droid.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsActivity$$InjectAdapter extends Binding<DpsActivity>
    implements MembersInjector<DpsActivity> {
  private Binding<PurchasingService> _purchasingService;

  public DpsActivity$$InjectAdapter() {
    // The provide key is null and the singleton flag is false, so this binding never constructs an
    // activity; it only fills fields of an activity that Android has already created.
    super(null, "members/com.bosch.kitchenexperience.droid.utils.DpsActivity", false, DpsActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("com.bosch.kitchenexperience.droid.purchasing.PurchasingService", DpsActivity.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purchasingService);
  }

  @Override
  public void injectMembers(DpsActivity object) {
    object._purchasingService = _purchasingService.get();
  }
}
