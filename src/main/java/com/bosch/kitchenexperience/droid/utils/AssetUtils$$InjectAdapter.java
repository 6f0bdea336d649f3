/*
 * Dagger binding that creates AssetUtils by constructor injection, passing in the Context resolved
 * through the linker, with no members-injection step. attach must run before get, because get
 * reads the context binding that attach sets.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.bosch.kitchenexperience.droid.utils.AssetUtils}.
 */
public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils>
		implements Provider<AssetUtils> {
	private Binding<Context> context;

	public AssetUtils$$InjectAdapter() {
		super("com.bosch.kitchenexperience.droid.utils.AssetUtils", "members/com.bosch.kitchenexperience.droid.utils.AssetUtils",
				true, AssetUtils.class);
	}

	@Override
	public void attach(Linker linker) {
		context = (Binding<Context>) linker.requestBinding("android.content.Context",
				AssetUtils.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		// Context goes into the get set because it is a constructor argument, not an injected
		// field.
		getBindings.add(context);
	}

	@Override
	public AssetUtils get() {
		AssetUtils result = new AssetUtils(context.get());
		return result;
	}
}
