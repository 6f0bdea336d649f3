/*
 * Supplies ManifestJsonReader instances through Dagger's Binding, MembersInjector and Provider
 * contracts. The linker first calls attach to resolve the ManifestJsonParser binding and learns of
 * it through getDependencies. Only after that can get build a reader with the no-argument
 * constructor and have injectMembers fill its parser field, which stays null until attach has run.
 */
package com.bosch.kitchenexperience.droid.articlemodel.parser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.bosch.kitchenexperience.droid.articlemodel.parser.ManifestJsonReader}.
 */
public final class ManifestJsonReader$$InjectAdapter extends Binding<ManifestJsonReader>
		implements MembersInjector<ManifestJsonReader>, Provider<ManifestJsonReader> {
	private Binding<ManifestJsonParser> _manifestJsonParser;

	public ManifestJsonReader$$InjectAdapter() {
		// The two strings are the keys this binding answers to, one for provision and one for
		// member injection; true marks it a singleton, matching the @Singleton on
		// ManifestJsonReader.
		super("com.bosch.kitchenexperience.droid.articlemodel.parser.ManifestJsonReader", "members/com.bosch.kitchenexperience.droid.articlemodel.parser.ManifestJsonReader",
				true, ManifestJsonReader.class);
	}

	@Override
	public void attach(Linker linker) {
		_manifestJsonParser = (Binding<ManifestJsonParser>) linker.requestBinding("com.bosch.kitchenexperience.droid.articlemodel.parser.ManifestJsonParser",
				ManifestJsonReader.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_manifestJsonParser);
	}

	@Override
	public ManifestJsonReader get() {
		ManifestJsonReader result = new ManifestJsonReader();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ManifestJsonReader object) {
		object._manifestJsonParser = _manifestJsonParser.get();
	}
}
