/*
 * Supplies Collection objects to Dagger and fills in their injected fields. attach() looks up a
 * binding for each injected dependency, and one for the ContentElement superclass, by its string
 * key. getDependencies() reports all of them as members-injection dependencies. get() builds an
 * instance with the no-argument constructor and passes it to injectMembers(). attach() must run
 * first, because until then every Binding field is null.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates Collection objects and injects them with their dependencies.
 */
public final class Collection$$InjectAdapter extends Binding<Collection> implements Provider<Collection>, MembersInjector<Collection> {
	private Binding<EntityDeliveryServiceParser> _entityParser;
	private Binding<EntityFactory> _entityFactory;
	private Binding<FileUtils> _fileUtils;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<SignalFactory> _signalFactory;
	private Binding<EntitlementService> _entitlementService;
	private Binding<ContentElement> supertype;

	public Collection$$InjectAdapter() {
		// The arguments are the provide key, the members-injection key, false for "not a
		// singleton", and the class that needs them. So each get() call creates a new Collection.
		super("com.bosch.kitchenexperience.droid.model.Collection", "members/com.bosch.kitchenexperience.droid.model.Collection", false, Collection.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_entityParser = (Binding<EntityDeliveryServiceParser>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser", Collection.class, getClass().getClassLoader());
		_entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.bosch.kitchenexperience.droid.model.factory.EntityFactory", Collection.class, getClass().getClassLoader());
		_fileUtils = (Binding<FileUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FileUtils", Collection.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DeviceUtils", Collection.class, getClass().getClassLoader());
		_signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", Collection.class, getClass().getClassLoader());
		_entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementService", Collection.class, getClass().getClassLoader());
		// The "members/" key asks for ContentElement's members injector rather than a provider.
		// The extra false flag lets the lookup succeed even if the superclass has no injectable
		// members.
		supertype = (Binding<ContentElement>)linker.requestBinding("members/com.bosch.kitchenexperience.droid.model.ContentElement", Collection.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every dependency goes into injectMembersBindings and none into getBindings. Construction
		// itself needs nothing, and everything arrives through field injection.
		injectMembersBindings.add(_entityParser);
		injectMembersBindings.add(_entityFactory);
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(supertype);
	}

	@Override
	public Collection get() {
		// The no-argument constructor leaves all fields unset, so the instance must go through
		// injectMembers before it is returned.
		Collection result = new Collection();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(Collection object) {
		object._entityParser = _entityParser.get();
		object._entityFactory = _entityFactory.get();
		object._fileUtils = _fileUtils.get();
		object._deviceUtils = _deviceUtils.get();
		object._signalFactory = _signalFactory.get();
		object._entitlementService = _entitlementService.get();
		// This runs after Collection's own fields are set. It fills the fields Collection inherits
		// from ContentElement.
		supertype.injectMembers(object);
	}
}
