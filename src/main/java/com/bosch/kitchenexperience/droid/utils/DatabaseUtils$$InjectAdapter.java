/*
 * Dagger binding that supplies DatabaseUtils by calling its no-argument constructor, with no other
 * dependencies to resolve first.
 */
package com.bosch.kitchenexperience.droid.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DatabaseUtils$$InjectAdapter extends Binding<DatabaseUtils> implements Provider<DatabaseUtils> {
  public DatabaseUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching DatabaseUtils' @Singleton.
    super("com.bosch.kitchenexperience.droid.utils.DatabaseUtils", "members/com.bosch.kitchenexperience.droid.utils.DatabaseUtils", true, DatabaseUtils.class);
  }

  @Override
  public DatabaseUtils get() {
    DatabaseUtils result = new DatabaseUtils();
    return result;
  }
}
