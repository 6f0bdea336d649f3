package com.bosch.kitchenexperience.droid.placeholder;

import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadManager;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementing JIT injection for
 * {@link TestDpsDownloadTaskFragment}.
 */
public final class TestDpsDownloadTaskFragment$$InjectAdapter extends Binding<TestDpsDownloadTaskFragment>
		implements MembersInjector<TestDpsDownloadTaskFragment>, Provider<TestDpsDownloadTaskFragment> {
	/**
	 * Bindings are null until attach runs; get and injectMembers depend on attach having been
	 * called first.
	 */
	private Binding<ThreadUtils> _threadUtils;
	private Binding<DpsDownloadManager> _downloadManager;

	/**
	 * Creates a new injection adapter for a {@link TestDpsDownloadTaskFragment} object.  We
	 * create a new injection binding with the key
	 * "com.bosch.kitchenexperience.droid.placeholder.TestDpsDownloadTaskFragment",
	 * non-singleton.
	 */
	public TestDpsDownloadTaskFragment$$InjectAdapter() {
		// The first key is used when providing instances and the "members/" key when injecting
		// members; false marks the binding as not a singleton, so each get builds a new fragment.
		super("com.bosch.kitchenexperience.droid.placeholder.TestDpsDownloadTaskFragment",
			"members/com.bosch.kitchenexperience.droid.placeholder.TestDpsDownloadTaskFragment", false,
			TestDpsDownloadTaskFragment.class);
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
		// Bindings are looked up by fully qualified type name, so renaming or moving ThreadUtils
		// or DpsDownloadManager without updating these strings breaks linking.
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils",
			TestDpsDownloadTaskFragment.class, getClass().getClassLoader());
		_downloadManager = (Binding<DpsDownloadManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadManager",
			TestDpsDownloadTaskFragment.class, getClass().getClassLoader());
	}

	/**
	 * @see dagger.internal.Binding#getDependencies(Set, Set)
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Both fields are members-injection dependencies; there are no constructor dependencies,
		// so getBindings stays empty.
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_downloadManager);
	}

	/**
	 * @see javax.inject.Provider#get()
	 */
	@Override
	public TestDpsDownloadTaskFragment get() {
		TestDpsDownloadTaskFragment result = new TestDpsDownloadTaskFragment();
		injectMembers(result);
		return result;
	}

	/**
	 * @see dagger.MembersInjector#injectMembers(Object)
	 */
	@Override
	public void injectMembers(TestDpsDownloadTaskFragment object) {
		// Writes straight to the fields, so they must stay visible from this package.
		object._threadUtils = _threadUtils.get();
		object._downloadManager = _downloadManager.get();
	}
}
