package com.bosch.kitchenexperience.droid.placeholder;

import com.bosch.kitchenexperience.droid.content.MemoryManager;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementing JIT injection for
 * {@link TestSettingsFragment}.
 */
public final class TestSettingsFragment$$InjectAdapter extends Binding<TestSettingsFragment>
		implements MembersInjector<TestSettingsFragment>, Provider<TestSettingsFragment> {
	/**
	 * Both bindings are resolved in attach and must be set before get or injectMembers is called.
	 */
	private Binding<PreferencesService> _preferencesService;
	private Binding<MemoryManager> _memoryManager;

	/**
	 * Creates a new injection adapter for a {@link TestSettingsFragment} object.  We
	 * create a new injection binding with the key
	 * "com.bosch.kitchenexperience.droid.placeholder.TestSettingsFragment",
	 * non-singleton.
	 */
	public TestSettingsFragment$$InjectAdapter() {
		// The binding is not a singleton, so each get creates and injects a new fragment.
		super("com.bosch.kitchenexperience.droid.placeholder.TestSettingsFragment",
			"members/com.bosch.kitchenexperience.droid.placeholder.TestSettingsFragment", false,
			TestSettingsFragment.class);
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
		// Type names are matched as strings, so they must track the real class names.
		_preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.PreferencesService",
			TestSettingsFragment.class, getClass().getClassLoader());
		_memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.MemoryManager",
			TestSettingsFragment.class, getClass().getClassLoader());
	}

	/**
	 * @see dagger.internal.Binding#getDependencies(Set, Set)
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Both are members-injection dependencies only; getBindings is left empty.
		injectMembersBindings.add(_preferencesService);
		injectMembersBindings.add(_memoryManager);
	}

	/**
	 * @see javax.inject.Provider#get()
	 */
	@Override
	public TestSettingsFragment get() {
		TestSettingsFragment result = new TestSettingsFragment();
		injectMembers(result);
		return result;
	}

	/**
	 * @see dagger.MembersInjector#injectMembers(Object)
	 */
	@Override
	public void injectMembers(TestSettingsFragment object) {
		// Field assignment needs package-visible fields on TestSettingsFragment.
		object._preferencesService = _preferencesService.get();
		object._memoryManager = _memoryManager.get();
	}
}
