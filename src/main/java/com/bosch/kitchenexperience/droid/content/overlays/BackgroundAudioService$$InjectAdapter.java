/*
 * Creates BackgroundAudioService instances and fills their two @Inject fields from the object
 * graph. attach() looks up the bindings for MediaPlaybackManager and OverlayFactory, and
 * getDependencies() reports them as members-injection dependencies. get() constructs the service
 * and passes it to injectMembers(). attach() must run before get() or injectMembers(), because
 * both read the bindings it stores.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import com.bosch.kitchenexperience.droid.content.MediaPlaybackManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link dagger.internal.Binding} used to inject members on instances of {@link com.bosch.kitchenexperience.droid.content.overlays.BackgroundAudioService}.
 */
public final class BackgroundAudioService$$InjectAdapter extends Binding<com.bosch.kitchenexperience.droid.content.overlays.BackgroundAudioService> implements MembersInjector<com.bosch.kitchenexperience.droid.content.overlays.BackgroundAudioService>, Provider<com.bosch.kitchenexperience.droid.content.overlays.BackgroundAudioService> {
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<OverlayFactory> _overlayFactory;

  public BackgroundAudioService$$InjectAdapter() {
    // Registers the provision key (the class name) and the members key (the "members/" prefixed
    // name) under which this binding is found.
    super("com.bosch.kitchenexperience.droid.content.overlays.BackgroundAudioService", "members/com.bosch.kitchenexperience.droid.content.overlays.BackgroundAudioService", false, com.bosch.kitchenexperience.droid.content.overlays.BackgroundAudioService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Bindings are requested by fully qualified type name, with the service class given as the
    // object that requires them.
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.MediaPlaybackManager", com.bosch.kitchenexperience.droid.content.overlays.BackgroundAudioService.class, getClass().getClassLoader());
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.overlays.OverlayFactory", com.bosch.kitchenexperience.droid.content.overlays.BackgroundAudioService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are listed only as members-injection dependencies, matching field injection
    // with no constructor arguments.
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_overlayFactory);
  }

  @Override
  public com.bosch.kitchenexperience.droid.content.overlays.BackgroundAudioService get() {
    // The service is built with its no-argument constructor, and its fields are then filled in the
    // same way as for an instance created elsewhere.
    com.bosch.kitchenexperience.droid.content.overlays.BackgroundAudioService result = new com.bosch.kitchenexperience.droid.content.overlays.BackgroundAudioService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.bosch.kitchenexperience.droid.content.overlays.BackgroundAudioService object) {
    // Each call asks the binding for a value, and those values are written straight into the
    // service's package-visible fields.
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._overlayFactory = _overlayFactory.get();
  }

}
