/*
 * Dagger members-injection binding for PinCollectionBrowsePageOperation. attach resolves bindings
 * for the safe key generator, the PurgeManager and the members of FileListDownloadOperation.
 * injectMembers copies the first two into the operation's fields, then delegates to the supertype
 * binding, so attach has to run first.
 */
package com.bosch.kitchenexperience.droid.operation.pinning;

import com.bosch.kitchenexperience.droid.glide.DpsSafeKeyGenerator;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} to inject members of {@link PinCollectionBrowsePageOperation}
 */
public final class PinCollectionBrowsePageOperation$$InjectAdapter extends Binding<PinCollectionBrowsePageOperation> implements MembersInjector<PinCollectionBrowsePageOperation> {

	private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;
	private Binding<PurgeManager> _purgeManager;
	private Binding<FileListDownloadOperation> supertype;

	/**
	 * Create a {@link Binding} for injecting members
	 */
	public PinCollectionBrowsePageOperation$$InjectAdapter() {
		// With no provide key this binding only injects members into an instance built elsewhere;
		// it is not a singleton.
		super(null, "members/com.bosch.kitchenexperience.droid.operation.pinning.PinCollectionBrowsePageOperation",
				false, PinCollectionBrowsePageOperation.class);
	}

	@Override
	public void attach(Linker linker) {
		_safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding("com.bosch.kitchenexperience.droid.glide.DpsSafeKeyGenerator",
				PinCollectionBrowsePageOperation.class, getClass().getClassLoader());
		_purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.purge.PurgeManager",
				PinCollectionBrowsePageOperation.class, getClass().getClassLoader());
		// Requested by its "members/" key with mustHaveInjections false and library true, so the
		// parent's inherited @Inject fields are filled as well.
		supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.operation.FileListDownloadOperation",
				PinCollectionBrowsePageOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Only the members set is filled; with no constructor injection there is nothing for the
		// get set.
		injectMembersBindings.add(_safeKeyGenerator);
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(PinCollectionBrowsePageOperation object) {
		object._safeKeyGenerator = _safeKeyGenerator.get();
		object._purgeManager = _purgeManager.get();
		// The supertype binding runs after the subclass fields are set.
		supertype.injectMembers(object);
	}

}
