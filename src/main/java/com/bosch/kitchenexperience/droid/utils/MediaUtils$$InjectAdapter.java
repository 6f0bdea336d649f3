/*
 * Dagger binding that supplies MediaUtils by calling its no-argument constructor; it links no
 * other bindings and injects no fields.
 */
package com.bosch.kitchenexperience.droid.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * This code is generated using dagger's type adapter.
 */
public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils> implements Provider<MediaUtils> {
  public MediaUtils$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.utils.MediaUtils", "members/com.bosch.kitchenexperience.droid.utils.MediaUtils", true, MediaUtils.class);
  }

  @Override
  public MediaUtils get() {
    MediaUtils result = new MediaUtils();
    return result;
  }
}
