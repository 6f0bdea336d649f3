/*
 * Dagger binding that injects a CQMApplication's members. attach asks the linker for the
 * PushService binding and for the CQMCordovaPlugin members binding, and getDependencies reports
 * both as member dependencies. injectMembers sets _pushService and then hands the object to the
 * superclass binding. get builds a new instance and runs the same injection. attach must have run
 * first, because both binding fields are null until then.
 */
package com.bosch.kitchenexperience.droid.extensibility.application;

import com.bosch.kitchenexperience.droid.extensibility.CQMCordovaPlugin;
import com.bosch.kitchenexperience.droid.push.PushService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.bosch.kitchenexperience.droid.extensibility.application.CQMApplication}'s
 * members.
 * Injection of members can be performed without instantiating a new instance, 
 * which is useful for Android activities or other objects that the framework instantiates directly.
 */
public final class CQMApplication$$InjectAdapter extends Binding<CQMApplication> implements MembersInjector<CQMApplication>, Provider<CQMApplication> {
  private Binding<PushService> _pushService;
  private Binding<CQMCordovaPlugin> supertype;

  public CQMApplication$$InjectAdapter() {
    // The provide key is the class name and the members key is the same name with a members/
    // prefix; false marks the binding as not a singleton.
    super("com.bosch.kitchenexperience.droid.extensibility.application.CQMApplication", "members/com.bosch.kitchenexperience.droid.extensibility.application.CQMApplication", false, CQMApplication.class);
  }

  @SuppressWarnings("unchecked")
  @Override 
  public void attach(Linker linker) {
    _pushService = (Binding<PushService>) linker.requestBinding("com.bosch.kitchenexperience.droid.push.PushService", CQMApplication.class, getClass().getClassLoader());
    supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.extensibility.CQMCordovaPlugin", CQMApplication.class, getClass().getClassLoader(), false, true);
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_pushService);
    injectMembersBindings.add(supertype);
  }
  
  @Override
  public CQMApplication get() {
	CQMApplication result = new CQMApplication();
	injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CQMApplication object) {
    object._pushService = _pushService.get();
    // Superclass members go through the CQMCordovaPlugin members binding, so fields declared there
    // are filled as well.
    supertype.injectMembers(object);
  }
}
