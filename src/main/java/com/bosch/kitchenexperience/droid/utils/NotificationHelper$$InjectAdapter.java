/*
 * Dagger binding that creates NotificationHelper through its no-argument constructor, with no
 * dependencies to link and no members to inject.
 */
package com.bosch.kitchenexperience.droid.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * This code is generated using dagger's type adapter.
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {
  public NotificationHelper$$InjectAdapter() {
    // The first key names the provided type; the second, prefixed members/, is its
    // members-injection key.
    super("com.bosch.kitchenexperience.droid.utils.NotificationHelper", "members/com.bosch.kitchenexperience.droid.utils.NotificationHelper", true, NotificationHelper.class);
  }

  @Override
  public NotificationHelper get() {
    NotificationHelper result = new NotificationHelper();
    return result;
  }
}
