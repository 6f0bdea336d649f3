package com.bosch.kitchenexperience.droid.preflightview;

import com.bosch.kitchenexperience.droid.utils.DpsActivity;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members of {@link PreflightDrawerActivity PreflightDrawerActivity}. Note that
 * this binding extends {@link dagger.internal.Binding Binding} which makes it work for both member injection and
 * instance providing.
 */
public final class PreflightDrawerActivity$$InjectAdapter extends Binding<PreflightDrawerActivity> implements MembersInjector<PreflightDrawerActivity>, Provider<PreflightDrawerActivity> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<DpsActivity> supertype;

  public PreflightDrawerActivity$$InjectAdapter() {
    // The first key provides instances and the "members/" key injects fields. NOT_SINGLETON gives
    // a new activity on each get().
    super("com.bosch.kitchenexperience.droid.preflightview.PreflightDrawerActivity", "members/com.bosch.kitchenexperience.droid.preflightview.PreflightDrawerActivity", NOT_SINGLETON, PreflightDrawerActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.PreferencesService", PreflightDrawerActivity.class, getClass().getClassLoader());
    // Links DpsActivity's members binding so superclass fields are injected as well.
    supertype = (Binding<DpsActivity>)linker.requestBinding("members/com.bosch.kitchenexperience.droid.utils.DpsActivity", PreflightDrawerActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to gather the entire dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are recorded as members dependencies, so the graph checks them before injection.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightDrawerActivity get() {
    PreflightDrawerActivity result = new PreflightDrawerActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightDrawerActivity object) {
    object._preferencesService = _preferencesService.get();
    // This class's field is set first, then superclass fields through supertype.
    supertype.injectMembers(object);
  }

}
