/*
 * Dagger binding that builds BackdoorUtils with its no-argument constructor. It has no
 * dependencies, so attach and getDependencies are not overridden, and get simply returns a new
 * instance.
 */
package com.bosch.kitchenexperience.droid.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.bosch.kitchenexperience.droid.utils.BackdoorUtils}.
 */
public final class BackdoorUtils$$InjectAdapter extends Binding<BackdoorUtils>
		implements Provider<BackdoorUtils> {
	public BackdoorUtils$$InjectAdapter() {
		super("com.bosch.kitchenexperience.droid.utils.BackdoorUtils", "members/com.bosch.kitchenexperience.droid.utils.BackdoorUtils",
				true, BackdoorUtils.class);
	}

	@Override
	public BackdoorUtils get() {
		BackdoorUtils result = new BackdoorUtils();
		return result;
	}
}
