/*
 * Supplies FullscreenVideoActivity instances and fills their injected fields for the Dagger object
 * graph. The linker first calls attach to resolve bindings for the three injected field types and
 * for DpsActivity's members. getDependencies then reports those four bindings as members-injection
 * dependencies. injectMembers assigns each field from its binding and then hands the object to the
 * supertype binding, so inherited fields are filled as well. get builds a new activity and runs
 * the same injection on it.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import com.bosch.kitchenexperience.droid.content.MediaPlaybackManager;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an activity's members.
 *
 **/
public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements MembersInjector<FullscreenVideoActivity>, Provider<FullscreenVideoActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ViewFactory> _viewFactory;
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    // Registers under both the plain class key and the members/ key, so the same adapter answers
    // requests for instances and for field injection alone.
    super("com.bosch.kitchenexperience.droid.content.overlays.FullscreenVideoActivity", "members/com.bosch.kitchenexperience.droid.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DeviceUtils", FullscreenVideoActivity.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.MediaPlaybackManager", FullscreenVideoActivity.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.factories.ViewFactory", FullscreenVideoActivity.class, getClass().getClassLoader());
    // The members/ key asks for DpsActivity's field injector rather than a provider of
    // DpsActivity. The two extra flags relax the lookup for the superclass, which may have no
    // injections of its own.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.utils.DpsActivity", FullscreenVideoActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FullscreenVideoActivity get() {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FullscreenVideoActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._mediaManager = _mediaManager.get();
    object._viewFactory = _viewFactory.get();
    // Runs last so the superclass's injected fields are set by its own binding; the three
    // assignments above cover only fields declared in this class.
    supertype.injectMembers(object);
  }

}
