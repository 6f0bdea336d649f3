/*
 * Performs members injection for SharedResourcesDownloadOperationList via Dagger's linker. attach
 * requests bindings for OperationFactory, PurgeManager, SharedResourceUtils and NetworkUtils, plus
 * the members binding of the OperationList superclass. getDependencies hands all five to the graph
 * so they are linked before use. injectMembers writes the four fields directly and then delegates
 * to the superclass binding. attach must have run before injectMembers, since every binding field
 * starts out null.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationList;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link com.bosch.kitchenexperience.droid.operation.download.SharedResourcesDownloadOperationList}.
 */
public final class SharedResourcesDownloadOperationList$$InjectAdapter extends Binding<SharedResourcesDownloadOperationList> implements MembersInjector<SharedResourcesDownloadOperationList> {

	private Binding<OperationFactory> _operationFactory;
	private Binding<PurgeManager> _purgeManager;
	private Binding<SharedResourceUtils> _sharedResourceUtils;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<OperationList> operationListBinding;

	public SharedResourcesDownloadOperationList$$InjectAdapter() {
		// A null provide key with a "members/" key makes this binding inject fields into an
		// instance built elsewhere, which suits a constructor that needs runtime arguments; false
		// marks it as not a singleton.
		super(null, "members/com.bosch.kitchenexperience.droid.operation.download.SharedResourcesDownloadOperationList", false, SharedResourcesDownloadOperationList.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(final Linker linker) {
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.OperationFactory",
			  					SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
		_purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.purge.PurgeManager",
				SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
		_sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.SharedResourceUtils",
				SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.NetworkUtils",
				SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
		// Requesting the superclass by its "members/" key lets fields declared on OperationList be
		// injected by that class's own binding instead of being set here.
		operationListBinding = (Binding<OperationList>) linker.requestBinding(
				"members/com.bosch.kitchenexperience.droid.operation.OperationList", SharedResourcesDownloadOperationList.class,
				getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(_sharedResourceUtils);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(operationListBinding);
	}

	@Override
	public void injectMembers(final SharedResourcesDownloadOperationList object) {
		// Each get() asks the linked binding for an instance; the target fields are
		// package-private, which lets this adapter in the same package assign them directly.
		object._operationFactory = _operationFactory.get();
		object._purgeManager = _purgeManager.get();
		object._sharedResourceUtils = _sharedResourceUtils.get();
		object._networkUtils = _networkUtils.get();
		operationListBinding.injectMembers(object);
	}
}
