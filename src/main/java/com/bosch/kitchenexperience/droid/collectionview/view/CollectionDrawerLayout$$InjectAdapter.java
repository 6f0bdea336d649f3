/*
 * Dagger members-injection binding for CollectionDrawerLayout. attach asks the linker for the
 * ThreadUtils, DeviceUtils and ChromeCustomization bindings by their class-name keys.
 * getDependencies reports those three bindings as members-injection dependencies. injectMembers
 * writes their current values into the view's package-private @Inject fields. attach must run
 * before injectMembers, because the binding fields are null until then.
 */
package com.bosch.kitchenexperience.droid.collectionview.view;

import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<CollectionDrawerLayout>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the dependencies of CollectionDrawerLayout
 * </ul>
 */
public final class CollectionDrawerLayout$$InjectAdapter extends Binding<CollectionDrawerLayout>
    implements MembersInjector<CollectionDrawerLayout> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ChromeCustomization> _chromeCustomization;

  public CollectionDrawerLayout$$InjectAdapter() {
    // Arguments: no provide key, the members key for the view class, not a singleton, and the
    // class that requires the binding.
    super(null, "members/com.bosch.kitchenexperience.droid.collectionview.view.CollectionDrawerLayout", false,
        CollectionDrawerLayout.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each binding is requested on behalf of CollectionDrawerLayout and is loaded through this
    // adapter's own class loader.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
        "com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils",
        CollectionDrawerLayout.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
        "com.bosch.kitchenexperience.droid.utils.DeviceUtils",
        CollectionDrawerLayout.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding(
        "com.bosch.kitchenexperience.droid.chrome.ChromeCustomization",
        CollectionDrawerLayout.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_chromeCustomization);
  }

  @Override
  public void injectMembers(CollectionDrawerLayout object) {
    // Direct field writes only work because the adapter sits in the same package as the fields it
    // fills.
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
  }
}
