/*
 * Supplies CollectionFragment instances and fills their nine injected fields through the Dagger
 * object graph. The linker first calls attach to resolve one binding per dependency.
 * getDependencies then reports those bindings so the graph can link them. Only after that may get
 * or injectMembers run, because each reads from bindings that stay null until attach has run.
 */
package com.bosch.kitchenexperience.droid.collectionview;

import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.collectionview.controller.CollectionViewUtils;
import com.bosch.kitchenexperience.droid.collectionview.controller.ViewControllerFactory;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding of {@link CollectionFragment} such that
 * it implements {@link MembersInjector} and {@link Provider}. The
 * default constructor of the {@link CollectionFragment} will provide
 * an instance to the {@link Provider}.
 *
 */
public final class CollectionFragment$$InjectAdapter extends Binding<CollectionFragment> implements MembersInjector<CollectionFragment>, Provider<CollectionFragment> {
  /**
   * One binding per injected field of CollectionFragment, each keyed by the dependency's fully
   * qualified class name.
   */
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<CollectionViewUtils> _collectionViewUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ViewFactory> _viewFactory;
  private Binding<PinManager> _pinManager;

  /**
   * The provide key and members key are both derived from CollectionFragment's class name, and
   * false marks the binding as not a singleton, so each get call builds a new fragment.
   */
  public CollectionFragment$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.collectionview.CollectionFragment",
        "members/com.bosch.kitchenexperience.droid.collectionview.CollectionFragment",
        false, CollectionFragment.class);
  }

  /**
   * Runs during graph linking and must come before any get or injectMembers call. Each
   * requestBinding names CollectionFragment as the requester, so a missing binding can be reported
   * against it. The unchecked casts rely on each key matching its field's type.
   */
  @Override public void attach(Linker linker) {
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding(
        "com.bosch.kitchenexperience.droid.collectionview.controller.ViewControllerFactory", CollectionFragment.class, getClass().getClassLoader());
    _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding(
        "com.bosch.kitchenexperience.droid.collectionview.controller.CollectionViewUtils", CollectionFragment.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
        "com.bosch.kitchenexperience.droid.signal.SignalFactory", CollectionFragment.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding(
        "com.bosch.kitchenexperience.droid.chrome.ChromeCustomization", CollectionFragment.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
        "com.bosch.kitchenexperience.droid.utils.DeviceUtils", CollectionFragment.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
        "com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", CollectionFragment.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
        "com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", CollectionFragment.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding(
        "com.bosch.kitchenexperience.droid.utils.factories.ViewFactory", CollectionFragment.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding(
        "com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager", CollectionFragment.class, getClass().getClassLoader());
  }

  /**
   * Every binding goes into injectMembersBindings and none into getBindings, because the fragment
   * is built with its no-argument constructor and needs dependencies only for field injection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_collectionViewUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_pinManager);
  }

  /**
   * Builds the fragment first and injects it afterwards, so no injected field is set while the
   * constructor runs.
   */
  @Override public CollectionFragment get() {
    CollectionFragment result = new CollectionFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Writes straight into the fragment's fields, which therefore cannot be private. Whether each
   * value is shared or new depends on the scope of the binding it comes from.
   */
  @Override public void injectMembers(CollectionFragment object) {
    object._controllerFactory = _controllerFactory.get();
    object._collectionViewUtils = _collectionViewUtils.get();
    object._signalFactory = _signalFactory.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._deviceUtils = _deviceUtils.get();
    object._executor = _executor.get();
    object._threadUtils = _threadUtils.get();
    object._viewFactory = _viewFactory.get();
    object._pinManager = _pinManager.get();
  }
}
