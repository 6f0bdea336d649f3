package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object's members that we are interested in injecting.
 * We use a binding instead of injecting a {@link FilteredCollectionData} instance directly
 * so we have access to other members of the class (such as members' bindings,
 * and the supertype binding).
 */
public final class FilteredCollectionData$$InjectAdapter extends Binding<FilteredCollectionData> implements MembersInjector<FilteredCollectionData>, Provider<FilteredCollectionData> {
  /**
   * Bindings for the two injected instance fields of FilteredCollectionData. They are filled by
   * attach before get or injectMembers is used.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public FilteredCollectionData$$InjectAdapter() {
    // The binding keys are the class name and the members key. false means the binding is not a
    // singleton, so get builds a new instance each time.
    super("com.bosch.kitchenexperience.droid.model.FilteredCollectionData", "members/com.bosch.kitchenexperience.droid.model.FilteredCollectionData", false, FilteredCollectionData.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", FilteredCollectionData.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", FilteredCollectionData.class, getClass().getClassLoader());
  }

  /**
   * Used internally gather group all transitive dependencies of the provider/binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are member injections, so they go in the members set and not in the
    // provider set.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  @Override
  public FilteredCollectionData get() {
    // Uses the package-private no-arg constructor, so the instance starts marked as persisted.
    FilteredCollectionData result = new FilteredCollectionData();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FilteredCollectionData object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }

}
