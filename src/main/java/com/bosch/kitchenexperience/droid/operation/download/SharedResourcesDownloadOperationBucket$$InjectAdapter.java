/*
 * Supplies members injection for SharedResourcesDownloadOperationBucket through Dagger's linker.
 * attach resolves a binding for OperationFactory and one for the members of the OperationBucket
 * superclass. getDependencies reports both so the graph links them. injectMembers fills the
 * factory field and then lets the superclass binding inject its own members. attach must run
 * before injectMembers, because both binding fields stay null until then.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.operation.OperationBucket;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link com.bosch.kitchenexperience.droid.operation.download.SharedResourcesDownloadOperationBucket}.
 */
public final class SharedResourcesDownloadOperationBucket$$InjectAdapter extends Binding<SharedResourcesDownloadOperationBucket> implements MembersInjector<SharedResourcesDownloadOperationBucket> {

	private Binding<OperationFactory> _operationFactory;
	private Binding<OperationBucket> operationBucketBinding;

	public SharedResourcesDownloadOperationBucket$$InjectAdapter() {
		// The null provide key and the "members/" key mean this binding only injects into an
		// instance created elsewhere and never constructs one; false marks it as not a singleton.
		super(null, "members/com.bosch.kitchenexperience.droid.operation.download.SharedResourcesDownloadOperationBucket", false, SharedResourcesDownloadOperationBucket.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(final Linker linker) {
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.OperationFactory",
			  					SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader());
		operationBucketBinding = (Binding<OperationBucket>) linker.requestBinding(
				"members/com.bosch.kitchenexperience.droid.operation.OperationBucket", SharedResourcesDownloadOperationBucket.class,
				getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(operationBucketBinding);
	}

	@Override
	public void injectMembers(final SharedResourcesDownloadOperationBucket object) {
		object._operationFactory = _operationFactory.get();
		operationBucketBinding.injectMembers(object);
	}
}
