package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.persistence.ModelObjectCache;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} implementation which injects the static
 * dependencies of {@code ContentElement}.
 */
public final class ContentElement$$StaticInjection extends StaticInjection {
  private Binding<ModelObjectCache> _modelObjectCache;

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("com.bosch.kitchenexperience.droid.persistence.ModelObjectCache", ContentElement.class, getClass().getClassLoader());
  }

  /**
   * Injects the static dependencies of {@code ContentElement}.
   */
  @Override
  public void inject() {
    // Sets the shared static cache that queryById and queryByIdFromCache read. This must run
    // before either is called, or they dereference null.
    ContentElement._modelObjectCache = _modelObjectCache.get();
  }

}
