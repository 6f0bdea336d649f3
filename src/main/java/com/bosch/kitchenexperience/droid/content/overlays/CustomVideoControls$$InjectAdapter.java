/*
 * Dagger members injector for CustomVideoControls: attach looks up the SignalFactory and
 * ViewFactory bindings by key, getDependencies reports both as members-injection dependencies, and
 * injectMembers copies their current values into the view's two fields. attach must run before
 * injectMembers, otherwise the binding fields are still null and injection throws.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls> implements MembersInjector<CustomVideoControls> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<ViewFactory> _viewFactory;

  public CustomVideoControls$$InjectAdapter() {
    // A null provide key means this binding only injects members of an existing instance and never
    // constructs one; false marks it as not a singleton.
    super(null, "members/com.bosch.kitchenexperience.droid.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
  }

  @Override
  public void attach(Linker linker) {
    // The cast is unchecked because requestBinding returns a raw binding looked up by its string
    // key.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", CustomVideoControls.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.factories.ViewFactory", CustomVideoControls.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_viewFactory);
  }

  @Override
  public void injectMembers(CustomVideoControls object) {
    object._signalFactory = _signalFactory.get();
    object._viewFactory = _viewFactory.get();
  }
}
