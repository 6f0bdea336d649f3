/*
 * Supplies ViewUtils to the Dagger graph through its no-argument constructor; the true flag marks
 * the binding singleton, matching the class's @Singleton annotation.
 */
package com.bosch.kitchenexperience.droid.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ViewUtils$$InjectAdapter extends Binding<ViewUtils> implements Provider<ViewUtils> {
  public ViewUtils$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.utils.ViewUtils", "members/com.bosch.kitchenexperience.droid.utils.ViewUtils", true, ViewUtils.class);
  }

  @Override
  public ViewUtils get() {
    ViewUtils result = new ViewUtils();
    return result;
  }
}
