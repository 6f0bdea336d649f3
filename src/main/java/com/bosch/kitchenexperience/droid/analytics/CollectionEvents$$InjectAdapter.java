/*
 * Lets the injection runtime build and fill CollectionEvents. attach resolves the tracker,
 * referral metrics and SearchEvents bindings by key, and getDependencies lists them as member
 * dependencies. get calls the no-argument constructor and then injectMembers, which copies one
 * value from each binding into the package-visible fields. attach has to run before either of the
 * last two.
 */
package com.bosch.kitchenexperience.droid.analytics;

import com.bosch.kitchenexperience.droid.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code CollectionEvents}
 */
public final class CollectionEvents$$InjectAdapter extends Binding<CollectionEvents> implements MembersInjector<CollectionEvents>, Provider<CollectionEvents> {

  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<SearchEvents> _searchEvents;
  private Binding<AnalyticsTracker> _tracker;

  public CollectionEvents$$InjectAdapter() {
    // true registers a singleton binding under both the type key and the members/ key, matching
    // @Singleton on CollectionEvents.
    super("com.bosch.kitchenexperience.droid.analytics.CollectionEvents", "members/com.bosch.kitchenexperience.droid.analytics.CollectionEvents", true, CollectionEvents.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker", CollectionEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.metrics.ReferralMetrics", CollectionEvents.class, getClass().getClassLoader());
    // The SearchEvents dependency is what lets trackOpen clear search state and read the current
    // search term.
    _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.SearchEvents", CollectionEvents.class, getClass().getClassLoader());
  }

  /**
   * Used internally retrieve dependency information to resolve the dependency
   * graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_searchEvents);
  }

  @Override
  public CollectionEvents get() {
    // Field injection happens only after construction, so the constructor itself cannot use the
    // injected fields.
    CollectionEvents result = new CollectionEvents();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionEvents object) {
    object._tracker = _tracker.get();
    object._referralMetrics = _referralMetrics.get();
    object._searchEvents = _searchEvents.get();
  }

}
