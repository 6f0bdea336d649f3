/*
 * Dagger binding that provides WebViewClientFactory by calling its no-argument constructor.
 */
package com.bosch.kitchenexperience.droid.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {
  public WebViewClientFactory$$InjectAdapter() {
    // The true flag marks the binding as singleton, matching @Singleton on the class.
    super("com.bosch.kitchenexperience.droid.webview.WebViewClientFactory", "members/com.bosch.kitchenexperience.droid.webview.WebViewClientFactory", true, WebViewClientFactory.class);
  }

  @Override
  public WebViewClientFactory get() {
    WebViewClientFactory result = new WebViewClientFactory();
    return result;
  }
}
