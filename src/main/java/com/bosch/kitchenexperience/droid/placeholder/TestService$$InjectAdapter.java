package com.bosch.kitchenexperience.droid.placeholder;

import com.bosch.kitchenexperience.droid.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementing JIT injection for
 * {@link TestService}.
 */
public final class TestService$$InjectAdapter extends Binding<TestService>
		implements MembersInjector<TestService>, Provider<TestService> {
	/**
	 * Null until attach runs.
	 */
	private Binding<PreferencesService> _preferencesService;

	/**
	 * Creates a new injection adapter for a {@link TestService} object.  We
	 * create a new injection binding with the key
	 * "com.bosch.kitchenexperience.droid.placeholder.TestService",
	 * non-singleton.
	 */
	public TestService$$InjectAdapter() {
		// The "members/" key is used for field injection; false means each get returns a new
		// TestService.
		super("com.bosch.kitchenexperience.droid.placeholder.TestService",
			"members/com.bosch.kitchenexperience.droid.placeholder.TestService", false, TestService.class);
	}

	/**
	 * Resolves the {@link Binding} dependencies for this type
	 * using the specified linker.  We need bindings for the fields here.  They will be
	 * used to inject values into those fields.
	 *
	 * @param linker the linker
	 */
	@Override
	public void attach(Linker linker) {
		// The lookup is by type name and must match PreferencesService's fully qualified name.
		_preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.PreferencesService",
			TestService.class, getClass().getClassLoader());
	}

	/**
	 * @see dagger.internal.Binding#getDependencies(Set, Set)
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_preferencesService);
	}

	/**
	 * @see javax.inject.Provider#get()
	 */
	@Override
	public TestService get() {
		TestService result = new TestService();
		injectMembers(result);
		return result;
	}

	/**
	 * @see dagger.MembersInjector#injectMembers(Object)
	 */
	@Override
	public void injectMembers(TestService object) {
		// Overwrites the value that TestService's constructor already injected from the
		// application graph.
		object._preferencesService = _preferencesService.get();
	}
}
