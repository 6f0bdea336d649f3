/*
 * Creates DpsPluginJSInterceptor through its no-argument constructor; it has no dependencies or
 * injected fields.
 */
package com.bosch.kitchenexperience.droid.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DpsPluginJSInterceptor$$InjectAdapter extends Binding<DpsPluginJSInterceptor> implements Provider<DpsPluginJSInterceptor> {
  public DpsPluginJSInterceptor$$InjectAdapter() {
    // The true argument marks the binding as a singleton.
    super("com.bosch.kitchenexperience.droid.webview.DpsPluginJSInterceptor", "members/com.bosch.kitchenexperience.droid.webview.DpsPluginJSInterceptor", true, DpsPluginJSInterceptor.class);
  }

  @Override
  public DpsPluginJSInterceptor get() {
    DpsPluginJSInterceptor result = new DpsPluginJSInterceptor();
    return result;
  }
}
