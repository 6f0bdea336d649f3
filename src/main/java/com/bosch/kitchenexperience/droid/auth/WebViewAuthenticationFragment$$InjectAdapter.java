/*
 * Builds WebViewAuthenticationFragment instances for Dagger and fills the fragment's eight
 * injected fields. The linker first calls attach, which looks up one binding per dependency by its
 * key. getDependencies then reports those bindings so the graph can check and link them. After
 * that, get and injectMembers read a value from each binding into the fragment. attach must have
 * run before get or injectMembers, because until then the binding fields are null.
 */
package com.bosch.kitchenexperience.droid.auth;

import com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.FontUtils;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides {@link WebViewAuthenticationFragment} and injects its members.
 */
public final class WebViewAuthenticationFragment$$InjectAdapter extends Binding<WebViewAuthenticationFragment> implements MembersInjector<WebViewAuthenticationFragment>, Provider<WebViewAuthenticationFragment> {

  /**
   * One linked binding per injected field of the fragment. Each is set in attach and read in
   * injectMembers.
   */
  private Binding<EntitlementService>  _entitlementService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<HttpUtils> _httpUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;

  public WebViewAuthenticationFragment$$InjectAdapter() {
    // The provide key is the class name and the members key is that name with a "members/" prefix.
    // The false flag marks this binding as not a singleton, so each get builds a new fragment.
    super("com.bosch.kitchenexperience.droid.auth.WebViewAuthenticationFragment", "members/com.bosch.kitchenexperience.droid.auth.WebViewAuthenticationFragment", false, WebViewAuthenticationFragment.class);
  }


  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is a fully qualified type name. The fragment class is passed as the type that
    // requires the binding, along with this adapter's class loader.
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementService", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DeviceUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>)linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _webViewUtils = (Binding<WebViewUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.web.WebViewUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.HttpUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.bosch.kitchenexperience.droid.chrome.ChromeCustomization", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FontUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight bindings go into the members-injection set and none into getBindings, because the
    // fragment is built with its no-argument constructor and every dependency is a field.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
  }

  @Override
  public WebViewAuthenticationFragment get() {
    // Construction uses the no-argument constructor, and the field values then come from
    // injectMembers.
    WebViewAuthenticationFragment result = new WebViewAuthenticationFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(WebViewAuthenticationFragment object) {
    // Each value comes from the linked binding's get, so whether the instance is new or shared
    // depends on that binding. The assignments write package-private fields directly, which works
    // only because this adapter sits in the fragment's package.
    object._entitlementService = _entitlementService.get();
    object._deviceUtils = _deviceUtils.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._webViewUtils = _webViewUtils.get();
    object._executor = _executor.get();
    object._httpUtils = _httpUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
  }

}
