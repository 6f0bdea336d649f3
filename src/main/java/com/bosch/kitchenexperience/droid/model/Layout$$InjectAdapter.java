/*
 * Lets Dagger build and fill Layout objects. attach resolves bindings for the parser, the entity
 * factory, the signal factory and Entity's own members. getDependencies reports those bindings to
 * the object graph. get and injectMembers then copy their values into a Layout's package-private
 * fields. attach has to run first, because get and injectMembers read the bindings it stores.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Layout$$InjectAdapter extends Binding<Layout> implements MembersInjector<Layout>, Provider<Layout> {
   private Binding<EntityDeliveryServiceParser> _entityParser;
   private Binding<EntityFactory> _entityFactory;
   private Binding<SignalFactory> _signalFactory;
   private Binding<Entity> supertype;

   public Layout$$InjectAdapter() {
      super("com.bosch.kitchenexperience.droid.model.Layout", "members/com.bosch.kitchenexperience.droid.model.Layout", false, Layout.class);
   }

   @Override
   public void attach(Linker linker) {
      _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser", Layout.class, getClass().getClassLoader());
      _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.model.factory.EntityFactory", Layout.class, getClass().getClassLoader());
      _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", Layout.class, getClass().getClassLoader());
      // This binding is a members-only binding for the Entity base class, so the inherited fields
      // are injected by Entity's own adapter and not by this one.
      supertype = (Binding<Entity>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.model.Entity", Layout.class, getClass().getClassLoader(), false, true);
   }

   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // All four bindings are reported as members dependencies because none of them is a
      // constructor argument; Layout is built with its no-arg constructor.
      injectMembersBindings.add(_entityParser);
      injectMembersBindings.add(_entityFactory);
      injectMembersBindings.add(_signalFactory);
      injectMembersBindings.add(supertype);
   }

   @Override
   public Layout get() {
      Layout result = new Layout();
      // Construction and injection are separate steps, so a Layout built here has null injected
      // fields until injectMembers returns.
      injectMembers(result);
      return result;
   }

   @Override
   public void injectMembers(Layout object) {
      object._entityParser = _entityParser.get();
      object._entityFactory = _entityFactory.get();
      object._signalFactory = _signalFactory.get();
      // The Layout's own fields are filled first, and then the inherited Entity members.
      supertype.injectMembers(object);
   }

}
