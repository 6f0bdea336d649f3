/*
 * Dagger binding that builds ArticlesJsonParser with its no-argument constructor and then sets its
 * injected JsonFactory field. The linker calls attach first to resolve the JsonFactory binding,
 * and getDependencies reports that binding as a members-injection dependency. get and
 * injectMembers both read _jsonFactory, so they work only after attach has run.
 */
package com.bosch.kitchenexperience.droid.utils;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.bosch.kitchenexperience.droid.utils.ArticlesJsonParser}.
 */
public final class ArticlesJsonParser$$InjectAdapter extends Binding<ArticlesJsonParser>
		implements MembersInjector<ArticlesJsonParser>, Provider<ArticlesJsonParser> {
	private Binding<JsonFactory> _jsonFactory;

	public ArticlesJsonParser$$InjectAdapter() {
		// The true argument marks this as a singleton binding, which matches the class's scope
		// annotation.
		super("com.bosch.kitchenexperience.droid.utils.ArticlesJsonParser", "members/com.bosch.kitchenexperience.droid.utils.ArticlesJsonParser",
				true, ArticlesJsonParser.class);
	}

	@Override
	public void attach(Linker linker) {
		_jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory",
				ArticlesJsonParser.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_jsonFactory);
	}

	@Override
	public ArticlesJsonParser get() {
		ArticlesJsonParser result = new ArticlesJsonParser();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ArticlesJsonParser object) {
		object._jsonFactory = _jsonFactory.get();
	}
}
