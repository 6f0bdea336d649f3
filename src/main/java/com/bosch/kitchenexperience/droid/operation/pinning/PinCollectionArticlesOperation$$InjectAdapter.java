/*
 * Dagger members-injection binding that fills the three @Inject fields of
 * PinCollectionArticlesOperation, then hands the object to the binding for Operation's own
 * members. attach must run before injectMembers, since it resolves the bindings that injectMembers
 * reads. getDependencies reports those same bindings to the graph.
 */
package com.bosch.kitchenexperience.droid.operation.pinning;

import com.bosch.kitchenexperience.droid.collectionview.pinning.PinUtils;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.utils.ExceptionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} to inject members of {@link PinCollectionArticlesOperation}
 */
public final class PinCollectionArticlesOperation$$InjectAdapter extends Binding<PinCollectionArticlesOperation> implements MembersInjector<PinCollectionArticlesOperation> {

	private Binding<PurgeManager> _purgeManager;
	private Binding<ExceptionUtils> _exceptionUtils;
	private Binding<PinUtils> _pinUtils;
	private Binding<Operation> supertype;

	/**
	 * Create a {@link Binding} for injecting members
	 */
	public PinCollectionArticlesOperation$$InjectAdapter() {
		// The null provide key makes this a members-only binding that never constructs the
		// operation, which is built with its own constructor arguments and injected afterwards; it
		// is not a singleton.
		super(null, "members/com.bosch.kitchenexperience.droid.operation.pinning.PinCollectionArticlesOperation", false,
				PinCollectionArticlesOperation.class);
	}

	@Override
	public void attach(Linker linker) {
		_purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.purge.PurgeManager",
				PinCollectionArticlesOperation.class, getClass().getClassLoader());
		_exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.ExceptionUtils",
				PinCollectionArticlesOperation.class, getClass().getClassLoader());
		_pinUtils = (Binding<PinUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.pinning.PinUtils",
				PinCollectionArticlesOperation.class, getClass().getClassLoader());
		// Operation's members binding is requested by its "members/" key, with Dagger's
		// mustHaveInjections set to false and library set to true, so inherited @Inject fields are
		// covered too.
		supertype = (Binding<Operation>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.operation.Operation",
				PinCollectionArticlesOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every dependency goes into the members set and none into the get set, because this
		// binding has no constructor injection.
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(_exceptionUtils);
		injectMembersBindings.add(_pinUtils);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(PinCollectionArticlesOperation object) {
		object._purgeManager = _purgeManager.get();
		object._exceptionUtils = _exceptionUtils.get();
		object._pinUtils = _pinUtils.get();
		// Subclass fields are assigned first, then the supertype binding fills the fields
		// inherited from Operation.
		supertype.injectMembers(object);
	}

}
