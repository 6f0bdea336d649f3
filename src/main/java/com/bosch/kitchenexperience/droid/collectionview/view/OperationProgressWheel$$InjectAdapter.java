/*
 * Supplies OperationProgressWheel with ThreadUtils and then runs the injection for its
 * ProgressWheel superclass. attach requests both bindings, getDependencies reports both, and
 * injectMembers fills _threadUtils before handing the same object to the superclass binding, so
 * fields declared on ProgressWheel are injected too.
 */
package com.bosch.kitchenexperience.droid.collectionview.view;

import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OperationProgressWheel$$InjectAdapter extends Binding<OperationProgressWheel> implements MembersInjector<OperationProgressWheel> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ProgressWheel> supertype;

  public OperationProgressWheel$$InjectAdapter() {
    super(null, "members/com.bosch.kitchenexperience.droid.collectionview.view.OperationProgressWheel", false, OperationProgressWheel.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", OperationProgressWheel.class, getClass().getClassLoader());
    // The members/ key asks for ProgressWheel's members injector rather than a provider; false
    // lets that class have no injected fields, and true marks it as a library binding.
    supertype = (Binding<ProgressWheel>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.collectionview.view.ProgressWheel", OperationProgressWheel.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(OperationProgressWheel object) {
    object._threadUtils = _threadUtils.get();
    supertype.injectMembers(object);
  }
}
