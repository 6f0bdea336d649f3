/*
 * Wires ArticleEvents into Dagger's runtime graph. It builds the instance with the empty
 * constructor, then sets the tracker, collection events, referral metrics, search events and
 * settings service fields from bindings resolved in attach. attach must run before get or
 * injectMembers, because the binding fields are null until then.
 */
package com.bosch.kitchenexperience.droid.analytics;

import com.bosch.kitchenexperience.droid.analytics.metrics.ReferralMetrics;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding of {@link ArticleEvents}'s field dependencies that can be used
 * to inject or {@link #get provide} new instances.
 */
public final class ArticleEvents$$InjectAdapter extends Binding<ArticleEvents> implements MembersInjector<ArticleEvents>, Provider<ArticleEvents> {
  private Binding<AnalyticsTracker> _tracker;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<SearchEvents> _searchEvents;
  private Binding<SettingsService> _settingsService;

  public ArticleEvents$$InjectAdapter() {
    // Separate keys are used for providing and for members injection. true marks the binding as a
    // singleton, as the class's @Singleton requires.
    super("com.bosch.kitchenexperience.droid.analytics.ArticleEvents", "members/com.bosch.kitchenexperience.droid.analytics.ArticleEvents", true, ArticleEvents.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names the dependency by its class name and records ArticleEvents as the class
    // that needs it.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker", ArticleEvents.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.CollectionEvents", ArticleEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.metrics.ReferralMetrics", ArticleEvents.class, getClass().getClassLoader());
    _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.SearchEvents", ArticleEvents.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService", ArticleEvents.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members-injection set is filled, since the no-argument constructor needs no
    // bindings.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(_settingsService);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ArticleEvents get() {
    ArticleEvents result = new ArticleEvents();
    // Injection follows construction, so ArticleEvents' constructor cannot use these fields.
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(ArticleEvents object) {
    // Direct field writes require these fields to stay non-private and in this package.
    object._tracker = _tracker.get();
    object._collectionEvents = _collectionEvents.get();
    object._referralMetrics = _referralMetrics.get();
    object._searchEvents = _searchEvents.get();
    object._settingsService = _settingsService.get();
  }

}
