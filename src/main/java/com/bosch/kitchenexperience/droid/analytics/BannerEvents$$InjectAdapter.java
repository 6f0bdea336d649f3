/*
 * Lets the dependency injection runtime build and fill BannerEvents instances. The linker calls
 * attach first, which looks up bindings for the tracker, the collection events and the referral
 * metrics by their key strings. getDependencies then reports those bindings for graph checks. get
 * and injectMembers read one value from each binding and store it in the matching package-visible
 * field. Calling get or injectMembers before attach finds the bindings still null.
 */
package com.bosch.kitchenexperience.droid.analytics;

import com.bosch.kitchenexperience.droid.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code BannerEvents}
 */
public final class BannerEvents$$InjectAdapter extends Binding<BannerEvents> implements MembersInjector<BannerEvents>, Provider<BannerEvents> {

  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<AnalyticsTracker> _tracker;

  public BannerEvents$$InjectAdapter() {
    // The first key lets callers ask for BannerEvents itself and the members/ key covers
    // field-only injection. The true flag marks the binding as a singleton, matching @Singleton on
    // the class.
    super("com.bosch.kitchenexperience.droid.analytics.BannerEvents", "members/com.bosch.kitchenexperience.droid.analytics.BannerEvents", true, BannerEvents.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker", BannerEvents.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.CollectionEvents", BannerEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.metrics.ReferralMetrics", BannerEvents.class, getClass().getClassLoader());
  }

  /**
   * Used internally retrieve dependency information to resolve the dependency
   * graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are field dependencies, so they go in the members set; the no-argument constructor
    // adds nothing to getBindings.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_referralMetrics);
  }

  @Override
  public BannerEvents get() {
    BannerEvents result = new BannerEvents();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BannerEvents object) {
    object._tracker = _tracker.get();
    object._collectionEvents = _collectionEvents.get();
    object._referralMetrics = _referralMetrics.get();
  }

}
