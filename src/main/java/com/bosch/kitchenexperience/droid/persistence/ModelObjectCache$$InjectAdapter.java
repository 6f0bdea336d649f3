/*
 * Builds ModelObjectCache objects for Dagger. attach looks up the ObjectGraph binding and the
 * members binding of ReferenceObjectCache. getDependencies lists both only as member-injection
 * needs, because the constructor takes no arguments. get calls the no-argument constructor and
 * then injectMembers, which sets applicationGraph before it injects superclass members. attach
 * must run first, or both binding fields are null.
 */
package com.bosch.kitchenexperience.droid.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache> implements Provider<ModelObjectCache>, MembersInjector<ModelObjectCache> {
  private Binding<ObjectGraph> applicationGraph;
  private Binding<ReferenceObjectCache> supertype;

  public ModelObjectCache$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.persistence.ModelObjectCache", "members/com.bosch.kitchenexperience.droid.persistence.ModelObjectCache", true, ModelObjectCache.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class, getClass().getClassLoader());
    supertype = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraph);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ModelObjectCache get() {
    ModelObjectCache result = new ModelObjectCache();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ModelObjectCache object) {
    // applicationGraph must be set before the cache's put runs, since put uses it to inject newly
    // cached Persistent objects.
    object.applicationGraph = applicationGraph.get();
    supertype.injectMembers(object);
  }

}
