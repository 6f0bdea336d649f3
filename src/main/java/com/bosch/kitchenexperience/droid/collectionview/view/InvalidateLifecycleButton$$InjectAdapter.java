/*
 * Supplies InvalidateLifecycleButton with its MemoryManager through Dagger's members injection.
 * attach asks the Linker for the MemoryManager binding, getDependencies reports it so the graph
 * can check it, and injectMembers copies the resolved instance into the button's field. attach
 * must run before injectMembers, because _memoryManager stays null until the Linker has been
 * asked.
 */
package com.bosch.kitchenexperience.droid.collectionview.view;

import com.bosch.kitchenexperience.droid.content.MemoryManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class InvalidateLifecycleButton$$InjectAdapter extends Binding<InvalidateLifecycleButton> implements MembersInjector<InvalidateLifecycleButton> {
  private Binding<MemoryManager> _memoryManager;

  public InvalidateLifecycleButton$$InjectAdapter() {
    super(null, "members/com.bosch.kitchenexperience.droid.collectionview.view.InvalidateLifecycleButton", false, InvalidateLifecycleButton.class);
  }

  @Override
  public void attach(Linker linker) {
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.MemoryManager", InvalidateLifecycleButton.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_memoryManager);
  }

  @Override
  public void injectMembers(InvalidateLifecycleButton object) {
    object._memoryManager = _memoryManager.get();
  }
}
