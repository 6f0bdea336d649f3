/*
 * Members-only injection binding for ScrollView2D: attach resolves the ThreadUtils,
 * DpsGestureDetector and ScrollerFactory bindings, getDependencies reports them, and injectMembers
 * sets the matching fields. It has no provider, so the view is constructed elsewhere and injected
 * afterwards.
 */
package com.bosch.kitchenexperience.droid.content;

import com.bosch.kitchenexperience.droid.collectionview.gesture.DpsGestureDetector;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ScrollerFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@link Binding} resolved at compile time by Dagger's code generation. Injects members
 * directly without invoking a constructor. Do not modify!
 */
public final class ScrollView2D$$InjectAdapter extends Binding<ScrollView2D> implements MembersInjector<ScrollView2D> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsGestureDetector> _gestureDetector;
  private Binding<ScrollerFactory> _scrollerFactory;

  public ScrollView2D$$InjectAdapter() {
    // The null provide key and the false singleton flag mean this binding can only inject into an
    // existing ScrollView2D.
    super(null, "members/com.bosch.kitchenexperience.droid.content.ScrollView2D", false, ScrollView2D.class);
  }

  @Override public void attach(Linker linker) {
    // Each dependency is looked up by the fully qualified class name of its type.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", ScrollView2D.class, getClass().getClassLoader());
    _gestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.gesture.DpsGestureDetector", ScrollView2D.class, getClass().getClassLoader());
    _scrollerFactory = (Binding<ScrollerFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.factories.ScrollerFactory", ScrollView2D.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are field dependencies; none is needed to construct the view.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_scrollerFactory);
  }

  /**
   * Only these three fields are set, and unlike the PdfAssetView binding, no superclass members
   * binding is invoked.
   */
  @Override public void injectMembers(ScrollView2D object) {
    object._threadUtils = _threadUtils.get();
    object._gestureDetector = _gestureDetector.get();
    object._scrollerFactory = _scrollerFactory.get();
  }

}
