/*
 * Supplies UriUtils to the Dagger object graph by calling its no-argument constructor; the false
 * flag marks the binding non-singleton, so each get builds a fresh instance.
 */
package com.bosch.kitchenexperience.droid.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class UriUtils$$InjectAdapter extends Binding<UriUtils> implements Provider<UriUtils> {
  public UriUtils$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.utils.UriUtils", "members/com.bosch.kitchenexperience.droid.utils.UriUtils", false, UriUtils.class);
  }

  @Override
  public UriUtils get() {
    UriUtils result = new UriUtils();
    return result;
  }
}
