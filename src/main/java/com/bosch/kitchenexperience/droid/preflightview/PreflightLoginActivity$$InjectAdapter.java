/*
 * Dagger binding for PreflightLoginActivity that fills its four injected fields and can also
 * create instances. attach looks up one binding for each field by type key, plus the DpsActivity
 * members binding. getDependencies reports them all for graph checks. injectMembers copies each
 * binding's value into the matching field, then lets the superclass binding fill DpsActivity's
 * fields. attach must run before get or injectMembers, or the binding fields are still null.
 */
package com.bosch.kitchenexperience.droid.preflightview;

import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;
import com.bosch.kitchenexperience.droid.utils.ExternalIntentHandler;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members of {@link PreflightLoginActivity PreflightLoginActivity}. Note that
 * this binding extends {@link dagger.internal.Binding Binding} which makes it work for both member injection and
 * instance providing.
 */
public final class PreflightLoginActivity$$InjectAdapter extends Binding<PreflightLoginActivity> implements MembersInjector<PreflightLoginActivity>, Provider<PreflightLoginActivity> {
  /**
   * One binding for each injected field of the activity. injectMembers assigns them to fields with
   * the same names.
   */
  private Binding<PreferencesService> _preferenceService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<PreflightModel> _preflightModel;
  private Binding<PinManager> _pinManager;
  private Binding<DpsActivity> supertype;

  public PreflightLoginActivity$$InjectAdapter() {
    // The first key is used for providing instances and the second, with the members/ prefix, for
    // injecting fields. NOT_SINGLETON means each get builds a new activity.
    super("com.bosch.kitchenexperience.droid.preflightview.PreflightLoginActivity", "members/com.bosch.kitchenexperience.droid.preflightview.PreflightLoginActivity", NOT_SINGLETON, PreflightLoginActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _preferenceService = (Binding<PreferencesService>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.PreferencesService", PreflightLoginActivity.class, getClass().getClassLoader());
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.ExternalIntentHandler", PreflightLoginActivity.class, getClass().getClassLoader());
    _preflightModel = (Binding<PreflightModel>)linker.requestBinding("com.bosch.kitchenexperience.droid.preflightview.PreflightModel", PreflightLoginActivity.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>)linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager", PreflightLoginActivity.class, getClass().getClassLoader());
    // The members/ key gives a binding that injects DpsActivity's own fields instead of providing
    // an instance.
    supertype = (Binding<DpsActivity>)linker.requestBinding("members/com.bosch.kitchenexperience.droid.utils.DpsActivity", PreflightLoginActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to gather the entire dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members set and none into getBindings, because construction uses
    // the no-argument constructor.
    injectMembersBindings.add(_preferenceService);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_preflightModel);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightLoginActivity get() {
    PreflightLoginActivity result = new PreflightLoginActivity();
    // The activity's constructor already injects itself through the application graph, so an
    // instance built here is injected once in the constructor and again by this call.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightLoginActivity object) {
    // get() runs again for each injection, so whether instances are shared depends on the scope of
    // those bindings.
    object._preferenceService = _preferenceService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._preflightModel = _preflightModel.get();
    object._pinManager = _pinManager.get();
    // Superclass fields are filled after this class's fields.
    supertype.injectMembers(object);
  }

}
