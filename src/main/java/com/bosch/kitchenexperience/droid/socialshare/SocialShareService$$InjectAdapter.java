/*
 * Builds a SocialShareService and fills its fields for Dagger. attach asks the linker for the
 * DeviceUtils and ArticleEvents bindings, and getDependencies reports them to the graph. get calls
 * the no-argument constructor and then injectMembers, which copies the current value of each
 * binding into the service's fields. attach must run first, or both bindings are still null when
 * get or injectMembers reads them.
 */
package com.bosch.kitchenexperience.droid.socialshare;

import com.bosch.kitchenexperience.droid.analytics.ArticleEvents;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Inject}-annotated constructors.
 */
public final class SocialShareService$$InjectAdapter extends Binding<SocialShareService>
    implements MembersInjector<SocialShareService>, Provider<SocialShareService> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ArticleEvents> _articleEvents;

  public SocialShareService$$InjectAdapter() {
    // The first key is the provider key and the second is the members-injection key; the singleton
    // flag is true.
    super(
        "com.bosch.kitchenexperience.droid.socialshare.SocialShareService",
        "members/com.bosch.kitchenexperience.droid.socialshare.SocialShareService",
        /* singleton = */ true,
        SocialShareService.class);
  }

  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
        "com.bosch.kitchenexperience.droid.utils.DeviceUtils",
        SocialShareService.class,
        getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>) linker.requestBinding(
        "com.bosch.kitchenexperience.droid.analytics.ArticleEvents",
        SocialShareService.class,
        getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // Both bindings go into the members set only, because the constructor takes no arguments and
    // both values arrive through fields.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_articleEvents);
  }

  @Override public SocialShareService get() {
    SocialShareService result = new SocialShareService();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(SocialShareService object) {
    object._deviceUtils = _deviceUtils.get();
    object._articleEvents = _articleEvents.get();
  }
}
