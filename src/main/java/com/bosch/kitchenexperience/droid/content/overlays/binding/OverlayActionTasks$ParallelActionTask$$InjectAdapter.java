/*
 * Injects the single BackgroundExecutor field of ParallelActionTask through Dagger. attach
 * resolves the executor binding by its class-name key, getDependencies lists it for members
 * injection, and injectMembers sets the task's field from it, which works only after attach.
 */
package com.bosch.kitchenexperience.droid.content.overlays.binding;

import com.bosch.kitchenexperience.droid.content.overlays.binding.OverlayActionTasks.ParallelActionTask;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<ParallelActionTask> implements MembersInjector<ParallelActionTask> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
    // Registered under the "members/" key with no provide key, so it only fills fields of an
    // existing task and keeps no shared instance.
    super(null, "members/com.bosch.kitchenexperience.droid.content.overlays.binding.OverlayActionTasks$ParallelActionTask", NOT_SINGLETON, ParallelActionTask.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", ParallelActionTask.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public void injectMembers(ParallelActionTask object) {
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
