/*
 * Dagger binding that fills the five injected fields of a BrowseView, then hands the same object
 * to the DpsRecyclerView members binding. attach must run first: it resolves each dependency by
 * key through the Linker. getDependencies reports those bindings to the graph. injectMembers reads
 * one instance from each binding, assigns it to the package-visible fields and then delegates to
 * the parent.
 */
package com.bosch.kitchenexperience.droid.browseview.view;

import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.collectionview.view.DpsRecyclerView;
import com.bosch.kitchenexperience.droid.content.MemoryManager;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<BrowseView>} implementation which satisfies
 * Dagger's infrastructure requirements including: Injecting the
 * members and delegating to the parent.
 */
public final class BrowseView$$InjectAdapter extends Binding<BrowseView>
    implements MembersInjector<BrowseView>
{
  private Binding<BackgroundExecutor> _executor;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<DpsRecyclerView> supertype;

  public BrowseView$$InjectAdapter()
  {
    // The null provide key and the members/ key make this a members-injection binding only; false
    // marks it as not a singleton.
    super(null, "members/com.bosch.kitchenexperience.droid.browseview.view.BrowseView", false, BrowseView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker)
  {
	_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", BrowseView.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.CollectionEvents", BrowseView.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DeviceUtils", BrowseView.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.MemoryManager", BrowseView.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.SharedResourceUtils", BrowseView.class, getClass().getClassLoader());
    // The parent is requested by its members key with mustHaveInjections false and library true,
    // so linking succeeds even if DpsRecyclerView declares no injectable members of its own.
    supertype = (Binding<DpsRecyclerView>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.collectionview.view.DpsRecyclerView", BrowseView.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
	// All six bindings, the parent's included, go into the members-injection set; getBindings is
	// left untouched because this binding has no provide key.
	injectMembersBindings.add(_executor);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects the members and delegates to the parent.
   */
  @Override
  public void injectMembers(BrowseView object)
  {
	// Each get() reads from the binding linked in attach; calling this before attach would
	// dereference null fields.
	object._executor = _executor.get();
    object._collectionEvents = _collectionEvents.get();
    object._deviceUtils = _deviceUtils.get();
    object._memoryManager = _memoryManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // Delegating last lets the DpsRecyclerView binding fill whatever members the parent class
    // declares on the same instance.
    supertype.injectMembers(object);
  }
}
