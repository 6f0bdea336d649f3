/*
 * Fills the three injected fields of OpenLinkActionTask from Dagger's object graph. attach looks
 * up bindings for FileUtils, ThreadUtils and SharedResourceUtils by class-name key,
 * getDependencies reports them as members-injection dependencies, and injectMembers copies each
 * binding's instance into the task. attach must run before injectMembers, or the binding fields
 * are still null.
 */
package com.bosch.kitchenexperience.droid.content.overlays.binding;

import com.bosch.kitchenexperience.droid.content.overlays.binding.OverlayActionTasks.OpenLinkActionTask;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OpenLinkActionTask> implements MembersInjector<OpenLinkActionTask> {
  private Binding<FileUtils> _fileUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // The null provide key and the "members/" key register this adapter for field injection only,
    // not for building tasks; NOT_SINGLETON keeps no shared instance.
    super(null, "members/com.bosch.kitchenexperience.droid.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", NOT_SINGLETON, OpenLinkActionTask.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The task class is passed as the requester of each key, and this adapter's class loader is
    // used to load the named class.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FileUtils", OpenLinkActionTask.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", OpenLinkActionTask.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.SharedResourceUtils", OpenLinkActionTask.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members set is filled, because this adapter never constructs a task and so has no
    // constructor dependencies.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_sharedResourceUtils);
  }

  @Override
  public void injectMembers(OpenLinkActionTask object) {
    object._fileUtils = _fileUtils.get();
    object._threadUtils = _threadUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
  }
}
