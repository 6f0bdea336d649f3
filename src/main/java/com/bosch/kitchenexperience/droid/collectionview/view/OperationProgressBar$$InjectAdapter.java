/*
 * Supplies OperationProgressBar with its ThreadUtils through Dagger's members injection. attach
 * looks up the ThreadUtils binding by its class-name key, getDependencies lists it among the
 * members-injection dependencies, and injectMembers sets the view's _threadUtils field. The bar's
 * signal handlers use that field to post progress updates to the UI thread, so injection must
 * finish before an operation is set.
 */
package com.bosch.kitchenexperience.droid.collectionview.view;

import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OperationProgressBar$$InjectAdapter extends Binding<OperationProgressBar> implements MembersInjector<OperationProgressBar> {
  private Binding<ThreadUtils> _threadUtils;

  public OperationProgressBar$$InjectAdapter() {
    super(null, "members/com.bosch.kitchenexperience.droid.collectionview.view.OperationProgressBar", false, OperationProgressBar.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", OperationProgressBar.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(OperationProgressBar object) {
    object._threadUtils = _threadUtils.get();
  }
}
