/*
 * Supplies Dagger members injection for OverlayBindingActionService. attach asks the linker for
 * the BindingsFactory binding, getDependencies reports it as a members dependency, and
 * injectMembers writes the resolved instance into the service's _bindingsFactory field. attach
 * must run before injectMembers, or the stored binding is still null.
 */
package com.bosch.kitchenexperience.droid.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService> implements MembersInjector<OverlayBindingActionService> {
  private Binding<BindingsFactory> _bindingsFactory;

  public OverlayBindingActionService$$InjectAdapter() {
    // Registers no provide key, only the members key, and is not a singleton.
    super(null, "members/com.bosch.kitchenexperience.droid.content.overlays.binding.OverlayBindingActionService", false, OverlayBindingActionService.class);
  }

  @Override public void attach(Linker linker) {
    _bindingsFactory = (Binding<BindingsFactory>)linker.requestBinding("com.bosch.kitchenexperience.droid.content.overlays.binding.BindingsFactory", OverlayBindingActionService.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_bindingsFactory);
  }

  @Override public void injectMembers(OverlayBindingActionService object) {
    object._bindingsFactory = _bindingsFactory.get();
  }
}
