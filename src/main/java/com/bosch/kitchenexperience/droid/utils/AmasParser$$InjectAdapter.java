/*
 * Dagger binding that creates AmasParser through its empty constructor and then sets its
 * JsonFactory and EntityFactory fields. attach resolves both bindings through the Linker by type
 * key, and getDependencies lists them as members-injection dependencies. get constructs the parser
 * and then calls injectMembers. attach has to run before get or injectMembers, since both read the
 * binding fields it sets.
 */
package com.bosch.kitchenexperience.droid.utils;

import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection binding for {@link AmasParser} class.
 */
public final class AmasParser$$InjectAdapter extends Binding<AmasParser> implements MembersInjector<AmasParser>, Provider<AmasParser> {
  private Binding<JsonFactory> _jsonFactory;
  private Binding<EntityFactory> _entityFactory;

  public AmasParser$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.utils.AmasParser", "members/com.bosch.kitchenexperience.droid.utils.AmasParser", true, AmasParser.class);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", AmasParser.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.model.factory.EntityFactory", AmasParser.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_jsonFactory);
    injectMembersBindings.add(_entityFactory);
  }

  @Override
  public AmasParser get() {
    // Construction happens first and the fields are set afterwards, so AmasParser's constructor
    // cannot use the injected factories.
    AmasParser result = new AmasParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AmasParser object) {
    object._jsonFactory = _jsonFactory.get();
    object._entityFactory = _entityFactory.get();
  }
}
