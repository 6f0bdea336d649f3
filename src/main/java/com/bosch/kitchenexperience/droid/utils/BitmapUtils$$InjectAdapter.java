/*
 * Dagger binding that creates BitmapUtils through its no-argument constructor. It has no
 * dependencies, so get just returns a new instance, and the true flag marks it as a singleton
 * binding.
 */
package com.bosch.kitchenexperience.droid.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.bosch.kitchenexperience.droid.utils.BitmapUtils}.
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils>
		implements Provider<BitmapUtils> {
	public BitmapUtils$$InjectAdapter() {
		super("com.bosch.kitchenexperience.droid.utils.BitmapUtils", "members/com.bosch.kitchenexperience.droid.utils.BitmapUtils",
				true, BitmapUtils.class);
	}

	@Override
	public BitmapUtils get() {
		BitmapUtils result = new BitmapUtils();
		return result;
	}
}
