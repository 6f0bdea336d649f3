/*
 * Lets Dagger create ManifestJsonParser and fill its injected _jsonFactory field. attach looks up
 * the JsonFactory binding and getDependencies reports it. get constructs the parser and then
 * injects the field.
 */
package com.bosch.kitchenexperience.droid.articlemodel.parser;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.bosch.kitchenexperience.droid.articlemodel.parser.ManifestJsonParser}.
 */
public final class ManifestJsonParser$$InjectAdapter extends Binding<ManifestJsonParser>
		implements MembersInjector<ManifestJsonParser>, Provider<ManifestJsonParser> {
	private Binding<JsonFactory> _jsonFactory;

	public ManifestJsonParser$$InjectAdapter() {
		super("com.bosch.kitchenexperience.droid.articlemodel.parser.ManifestJsonParser", "members/com.bosch.kitchenexperience.droid.articlemodel.parser.ManifestJsonParser",
				true, ManifestJsonParser.class);
	}

	@Override
	public void attach(Linker linker) {
		// Requested by its class-name key, with ManifestJsonParser named as the class that needs
		// it.
		_jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory",
				ManifestJsonParser.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		// Listed as a members-injection dependency, because the factory goes into a field rather
		// than the constructor.
		injectMembersBindings.add(_jsonFactory);
	}

	@Override
	public ManifestJsonParser get() {
		ManifestJsonParser result = new ManifestJsonParser();
		// Must run before returning, since parse uses _jsonFactory immediately.
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ManifestJsonParser object) {
		// Writes the package-visible field directly; attach must have run first so the binding is
		// not null.
		object._jsonFactory = _jsonFactory.get();
	}
}
