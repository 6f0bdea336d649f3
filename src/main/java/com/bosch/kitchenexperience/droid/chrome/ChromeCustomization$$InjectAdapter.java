/*
 * Binds ChromeCustomization into the Dagger object graph. attach asks the Linker for the FontUtils
 * and ChromeParser bindings, and getDependencies reports both as member-injection dependencies.
 * get builds a new instance and fills both fields through injectMembers. attach must run before
 * get or injectMembers, because both read the bindings that attach stores.
 */
package com.bosch.kitchenexperience.droid.chrome;

import com.bosch.kitchenexperience.droid.utils.FontUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ChromeCustomization$$InjectAdapter extends Binding<ChromeCustomization>
    implements MembersInjector<ChromeCustomization>, Provider<ChromeCustomization> {
  private Binding<FontUtils> _fontUtils;
  private Binding<ChromeParser> _chromeParser;

  public ChromeCustomization$$InjectAdapter() {
    // The third argument marks the binding as a singleton, which matches the @Singleton annotation
    // on ChromeCustomization.
    super("com.bosch.kitchenexperience.droid.chrome.ChromeCustomization", "members/com.bosch.kitchenexperience.droid.chrome.ChromeCustomization", true, ChromeCustomization.class);
  }

  @Override
  public void attach(Linker linker) {
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FontUtils", ChromeCustomization.class, getClass().getClassLoader());
    _chromeParser = (Binding<ChromeParser>) linker.requestBinding("com.bosch.kitchenexperience.droid.chrome.ChromeParser", ChromeCustomization.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fontUtils);
    injectMembersBindings.add(_chromeParser);
  }

  @Override
  public ChromeCustomization get() {
    ChromeCustomization result = new ChromeCustomization();
    // The no-argument constructor leaves both fields unset, so they are filled here before the
    // instance is handed out.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ChromeCustomization object) {
    object._fontUtils = _fontUtils.get();
    object._chromeParser = _chromeParser.get();
  }
}
