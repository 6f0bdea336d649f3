/*
 * Dagger binding that builds ApplicationDownloadManager from its three injected dependencies.
 * Dagger calls attach to resolve the ThreadUtils, PinManager and OperationManager bindings through
 * the linker, and getDependencies to report them. get then passes each binding's instance to the
 * constructor, so get is only usable after attach has filled the three fields.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.operation.OperationManager;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ApplicationDownloadManager}
 */
public final class ApplicationDownloadManager$$InjectAdapter extends Binding <ApplicationDownloadManager > implements Provider <ApplicationDownloadManager >
{
	private Binding <ThreadUtils > threadUtils;
	private Binding <PinManager > pinManager;
	private Binding <OperationManager > operationManager;

	public ApplicationDownloadManager$$InjectAdapter()
	{
		// Passes the provide key, the members-injection key, a singleton flag set to true to match
		// the class's Singleton scope, and the class that requires these bindings.
		super( "com.bosch.kitchenexperience.droid.operation.download.ApplicationDownloadManager", "members/com.bosch.kitchenexperience.droid.operation.download.ApplicationDownloadManager", true, ApplicationDownloadManager.class );
	}

	@SuppressWarnings( "unchecked" )
	@Override
	public void attach( Linker linker )
	{
		threadUtils = (Binding <ThreadUtils >) linker.requestBinding( "com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", ApplicationDownloadManager.class, getClass().getClassLoader() );
		pinManager = (Binding <PinManager >) linker.requestBinding( "com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager", ApplicationDownloadManager.class, getClass().getClassLoader() );
		operationManager = (Binding <OperationManager >) linker.requestBinding( "com.bosch.kitchenexperience.droid.operation.OperationManager", ApplicationDownloadManager.class, getClass().getClassLoader() );
	}

	@Override
	public void getDependencies( Set <Binding <?>> getBindings, Set <Binding <?>> injectMembersBindings )
	{
		// All three bindings go in the get set and none in the members set, because the
		// constructor receives every dependency and no fields are injected later.
		getBindings.add( threadUtils );
		getBindings.add( pinManager );
		getBindings.add( operationManager );
	}

	@Override
	public ApplicationDownloadManager get()
	{
		// Builds a new instance on each call; the singleton flag passed to the superclass controls
		// whether that instance is reused.
		ApplicationDownloadManager result = new ApplicationDownloadManager( threadUtils.get(), pinManager.get(), operationManager.get() );
		return result;
	}
}
