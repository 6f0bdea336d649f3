/*
 * Supplies AuthProgressDialogFactory to Dagger as a Provider; there are no dependencies to link,
 * so get only calls the no-argument constructor.
 */
package com.bosch.kitchenexperience.droid.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory> implements Provider<AuthProgressDialogFactory> {

  public AuthProgressDialogFactory$$InjectAdapter() {
    // The true flag marks the binding as a singleton, so the graph reuses one factory.
    super("com.bosch.kitchenexperience.droid.auth.AuthProgressDialogFactory", "members/com.bosch.kitchenexperience.droid.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
  }

  @Override
  public AuthProgressDialogFactory get() {
    AuthProgressDialogFactory result = new AuthProgressDialogFactory();
    return result;
  }

}
