/*
 * Builds CardTemplate objects and fills their injected fields for Dagger. attach must run first:
 * it asks the Linker for the EntityDeliveryServiceParser binding and for Entity's members binding.
 * get creates an object with the no-arg constructor and passes it to injectMembers, which sets
 * _entityParser and then lets the Entity binding fill the inherited fields.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CardTemplate$$InjectAdapter extends Binding<CardTemplate>
      implements MembersInjector<CardTemplate>, Provider<CardTemplate> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<Entity> supertype;

  public CardTemplate$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so every get call returns a new
    // object.
    super("com.bosch.kitchenexperience.droid.model.CardTemplate", "members/com.bosch.kitchenexperience.droid.model.CardTemplate", false, CardTemplate.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser", CardTemplate.class, getClass().getClassLoader());
    supertype = (Binding<Entity>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.model.Entity", CardTemplate.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CardTemplate get() {
    CardTemplate result = new CardTemplate();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CardTemplate object) {
    object._entityParser = _entityParser.get();
    supertype.injectMembers(object);
  }
}
