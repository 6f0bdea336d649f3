package com.bosch.kitchenexperience.droid.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code OverlayTracker}
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {

  private Binding<AnalyticsTracker> _tracker;

  /**
   * Provider key is null and singleton is false, because OverlayTracker has no injectable
   * constructor. This binding only fills fields on instances that are already built.
   */
  public OverlayTracker$$InjectAdapter() {
    super(null, "members/com.bosch.kitchenexperience.droid.analytics.OverlayTracker", false, OverlayTracker.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Only AnalyticsTracker is injected, so this key must follow that class's fully qualified
    // name.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker", OverlayTracker.class, getClass().getClassLoader());
  }

  /**
   * Used internally retrieve dependency information to resolve the dependency
   * graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
  }

  @Override
  public void injectMembers(OverlayTracker object) {
    object._tracker = _tracker.get();
  }

}
