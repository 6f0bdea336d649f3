/*
 * Dagger binding adapter that creates MemoryManager instances and fills their injected fields.
 * attach asks the Linker for one binding per dependency and stores it in the fields. After that,
 * get builds the object from the SignalFactory binding and then calls injectMembers, which assigns
 * the four utility fields. getDependencies reports the same bindings for graph checks, so attach
 * must run before any of the other methods.
 */
package com.bosch.kitchenexperience.droid.content;

import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.BitmapUtils;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<MemoryManager>} implementation which satisfies
 * dependencies of instances of {@code MemoryManager}, and knows how to
 * inject those dependencies to such instances.
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager>
    implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
  private Binding<SignalFactory> signalFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<PreferencesService> _preferencesService;

  public MemoryManager$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, a singleton flag of true, and
    // the class that requires the binding.
    super("com.bosch.kitchenexperience.droid.content.MemoryManager", "members/com.bosch.kitchenexperience.droid.content.MemoryManager", true, MemoryManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each key is a fully qualified type name and must match the key under which that type's
    // binding is provided.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", MemoryManager.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DeviceUtils", MemoryManager.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", MemoryManager.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.BitmapUtils", MemoryManager.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.PreferencesService", MemoryManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // SignalFactory is the only constructor argument, so it is listed as a get binding. The other
    // four are field dependencies, so they go in the members set.
    getBindings.add(signalFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_preferencesService);
  }

  @Override public MemoryManager get() {
    // The MemoryManager constructor calls _deviceUtils itself, so it injects itself through the
    // application graph. Those fields are then assigned again by injectMembers.
    MemoryManager result = new MemoryManager(signalFactory.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MemoryManager object) {
    // These fields are package-private, so this adapter must stay in MemoryManager's package.
    object._deviceUtils = _deviceUtils.get();
    object._threadUtils = _threadUtils.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._preferencesService = _preferencesService.get();
  }

}
