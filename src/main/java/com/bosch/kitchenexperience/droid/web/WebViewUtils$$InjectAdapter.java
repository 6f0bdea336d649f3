/*
 * Dagger binding that supplies WebViewUtils by calling its no-argument constructor, with no
 * dependencies to link.
 */
package com.bosch.kitchenexperience.droid.web;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {

  public WebViewUtils$$InjectAdapter() {
    // The true flag marks the binding as singleton, in line with @Singleton.
    super("com.bosch.kitchenexperience.droid.web.WebViewUtils", "members/com.bosch.kitchenexperience.droid.web.WebViewUtils", true, WebViewUtils.class);
  }


  @Override
  public WebViewUtils get() {
    WebViewUtils result = new WebViewUtils();
    return result;
  }

}
