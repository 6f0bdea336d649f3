/*
 * Supplies the singleton gesture detector by resolving a Context binding and a listener binding in
 * attach. It reports both as get-time dependencies and calls the injectable constructor with their
 * values in get.
 */
package com.bosch.kitchenexperience.droid.collectionview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsGestureDetector$$InjectAdapter extends Binding<DpsGestureDetector> implements Provider<DpsGestureDetector> {
  private Binding<Context> context;
  private Binding<DpsGestureListener> listener;

  public DpsGestureDetector$$InjectAdapter() {
    // The provide key lets other classes be injected with this type; true makes it a singleton,
    // matching the class annotation.
    super("com.bosch.kitchenexperience.droid.collectionview.gesture.DpsGestureDetector", "members/com.bosch.kitchenexperience.droid.collectionview.gesture.DpsGestureDetector", true, DpsGestureDetector.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", DpsGestureDetector.class, getClass().getClassLoader());
    listener = (Binding<DpsGestureListener>) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.gesture.DpsGestureListener", DpsGestureDetector.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(listener);
  }

  @Override
  public DpsGestureDetector get() {
    // A null listener from its binding makes the detector's constructor throw
    // IllegalArgumentException.
    DpsGestureDetector result = new DpsGestureDetector(context.get(), listener.get());
    return result;
  }
}
