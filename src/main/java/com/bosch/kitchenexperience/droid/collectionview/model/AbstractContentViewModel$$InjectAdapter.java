/*
 * Dagger binding that fills in the injected SignalFactory field of AbstractContentViewModel.
 * attach asks the linker for the SignalFactory binding, getDependencies reports it as a
 * member-injection dependency, and injectMembers assigns the resolved instance to the object's
 * field. attach has to run before injectMembers, because the field binding stays null until then.
 */
package com.bosch.kitchenexperience.droid.collectionview.model;

import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractContentViewModel$$InjectAdapter extends Binding<AbstractContentViewModel>
  implements MembersInjector<AbstractContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public AbstractContentViewModel$$InjectAdapter() {
    // The null provide key means this binding only injects members and never constructs the class
    // itself.
    super(null, "members/com.bosch.kitchenexperience.droid.collectionview.model.AbstractContentViewModel", false, AbstractContentViewModel.class);
  }
  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", AbstractContentViewModel.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public void injectMembers(AbstractContentViewModel object) {
    object._signalFactory = _signalFactory.get();
  }

}
