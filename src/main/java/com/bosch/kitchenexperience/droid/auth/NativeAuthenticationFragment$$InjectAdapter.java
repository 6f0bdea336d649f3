/*
 * Dagger binding that builds and fills a NativeAuthenticationFragment with its nine injected
 * collaborators. The linker first calls attach, which looks up one dependency binding per injected
 * field by its type-name key. getDependencies then reports those bindings so the graph can check
 * and link them. After that, get creates a fragment and injectMembers copies each dependency's
 * current value into the matching package-visible field. The binding fields stay null until attach
 * has run, so get or injectMembers called before it fail on the first field.
 */
package com.bosch.kitchenexperience.droid.auth;

import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.utils.ExternalIntentHandler;
import com.bosch.kitchenexperience.droid.utils.FontUtils;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<NativeAuthenticationFragment>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Creating NativeAuthenticationFragment through its no-argument constructor.</li>
 * <li>Injecting fields annotated with {@literal @}{@link javax.inject.Inject}.</li>
 * </ul>
 */
public final class NativeAuthenticationFragment$$InjectAdapter extends Binding<NativeAuthenticationFragment> implements MembersInjector<NativeAuthenticationFragment>, Provider<NativeAuthenticationFragment> {
  /**
   * Each field holds the resolved binding for one injected field of the fragment; attach sets them
   * and injectMembers reads them.
   */
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<EntitlementService> _entitlementService;
  private Binding<SettingsService> _settingsService;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;

  public NativeAuthenticationFragment$$InjectAdapter() {
    // The arguments are the provide key (the class name), the members-injection key (the same name
    // with a "members/" prefix) and the singleton flag. The flag is false, so each get builds a
    // new fragment instead of reusing one.
    super("com.bosch.kitchenexperience.droid.auth.NativeAuthenticationFragment", "members/com.bosch.kitchenexperience.droid.auth.NativeAuthenticationFragment", false, NativeAuthenticationFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Keys are the dependencies' fully qualified type names. The fragment class is passed as the
    // requester, and this adapter's class loader is used to load the bindings. The cast is
    // unchecked because requestBinding returns a raw binding.
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.auth.AuthenticationHandlerFactory", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.auth.AuthProgressDialogFactory", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.NetworkUtils", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.ExternalIntentHandler", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.bosch.kitchenexperience.droid.auth.AuthenticationModel", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementService", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.bosch.kitchenexperience.droid.chrome.ChromeCustomization", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FontUtils", NativeAuthenticationFragment.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings needed to inject the members of NativeAuthenticationFragment.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members-injection set is filled and getBindings is left unchanged, because the
    // fragment is built through its no-argument constructor and needs nothing to construct it.
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
  }

  /**
   * Returns a new, member-injected instance of NativeAuthenticationFragment.
   */
  @Override public NativeAuthenticationFragment get() {
    // Construction and injection are separate steps, so callers that already hold a fragment can
    // use injectMembers alone.
    NativeAuthenticationFragment result = new NativeAuthenticationFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the {@link javax.inject.Inject @Inject} fields of {@code object}.
   */
  @Override public void injectMembers(NativeAuthenticationFragment object) {
    // Each value comes from the dependency's own binding, so that binding's scope decides whether
    // fragments share one instance. Assignments run in this order, so an exception from one get
    // leaves the fields after it unset.
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationModel = _authenticationModel.get();
    object._entitlementService = _entitlementService.get();
    object._settingsService = _settingsService.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
  }

}
