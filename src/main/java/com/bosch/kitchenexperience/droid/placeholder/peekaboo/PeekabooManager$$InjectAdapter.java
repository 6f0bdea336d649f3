/*
 * Dagger binding that builds PeekabooManager instances. attach asks the Linker for the Context and
 * PreferencesService bindings by key, and getDependencies reports both so the graph can be
 * validated. get constructs a manager from their current values. attach must run before get,
 * because get dereferences the bindings that attach fills in.
 */
package com.bosch.kitchenexperience.droid.placeholder.peekaboo;

import android.content.Context;

import com.bosch.kitchenexperience.droid.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for objects created with {@code @Inject}.
 */
public final class PeekabooManager$$InjectAdapter extends Binding<PeekabooManager> implements Provider<PeekabooManager> {
  private Binding<Context> context;
  private Binding<PreferencesService> preferencesService;

  public PeekabooManager$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, the singleton flag (true here,
    // matching the class's @Singleton) and the class that requires the binding.
    super("com.bosch.kitchenexperience.droid.placeholder.peekaboo.PeekabooManager", "members/com.bosch.kitchenexperience.droid.placeholder.peekaboo.PeekabooManager", true, PeekabooManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", PeekabooManager.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.PreferencesService", PeekabooManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(preferencesService);
  }

  @Override
  public PeekabooManager get() {
    // A new manager is built on every call; reusing one instance is left to the singleton handling
    // configured in the constructor.
    PeekabooManager result = new PeekabooManager(context.get(), preferencesService.get());
    return result;
  }

}
