/*
 * Dagger 1 binding that creates and member-injects InAppBrowserActivity. attach resolves two
 * bindings through the Linker, and getDependencies reports both as members-injection dependencies.
 * get builds an instance with the no-argument constructor and passes it to injectMembers.
 * injectMembers fills the activity's own field and then hands the object to the superclass
 * binding. attach must run before get or injectMembers, since both read the fields it sets.
 */
package com.bosch.kitchenexperience.droid;

import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class InAppBrowserActivity$$InjectAdapter extends Binding<InAppBrowserActivity> implements MembersInjector<InAppBrowserActivity>, Provider<InAppBrowserActivity> {
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<DpsActivity> supertype;

  public InAppBrowserActivity$$InjectAdapter() {
    // The first key provides instances and the second, prefixed "members/", injects fields into
    // existing ones; false marks the binding as not a singleton.
    super("com.bosch.kitchenexperience.droid.InAppBrowserActivity", "members/com.bosch.kitchenexperience.droid.InAppBrowserActivity", false, InAppBrowserActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.bosch.kitchenexperience.droid.chrome.ChromeCustomization", InAppBrowserActivity.class, getClass().getClassLoader());
    // A members-only key, so the DpsActivity binding fills the superclass's injected fields
    // without constructing a DpsActivity itself.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.utils.DpsActivity", InAppBrowserActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  @Override
  public InAppBrowserActivity get() {
    InAppBrowserActivity result = new InAppBrowserActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(InAppBrowserActivity object) {
    object._chromeCustomization = _chromeCustomization.get();
    // The subclass field is set first and the superclass fields afterwards, through the linked
    // supertype binding.
    supertype.injectMembers(object);
  }

}
