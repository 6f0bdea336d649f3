/*
 * Provides ScrollerFactory to Dagger by calling its no-argument constructor. It has no fields to
 * inject, so no dependencies are requested, and the true flag registers the binding as a
 * singleton.
 */
package com.bosch.kitchenexperience.droid.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {

  public ScrollerFactory$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.utils.factories.ScrollerFactory", "members/com.bosch.kitchenexperience.droid.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
  }

  @Override
  public ScrollerFactory get() {
    ScrollerFactory result = new ScrollerFactory();
    return result;
  }
}
