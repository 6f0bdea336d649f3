/*
 * Gives Dagger a members-only binding for HtmlCardWebView, with no provider of its own. attach
 * resolves the factory binding and the DpsAbstractWebView members binding through the linker.
 * getDependencies reports both so the graph can check them. injectMembers fills the factory field
 * and then hands the same object to the superclass binding. attach must run before injectMembers,
 * because both binding fields stay null until then.
 */
package com.bosch.kitchenexperience.droid.browseview.view;

import com.bosch.kitchenexperience.droid.content.delegates.ContentLifecycleDelegateFactory;
import com.bosch.kitchenexperience.droid.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * The HtmlCardWebView extends DpsAbstractWebView, which uses dependency injection.
 * In order to inject conformant members, we need to declare an inject adapter.
 */
public final class HtmlCardWebView$$InjectAdapter extends Binding<HtmlCardWebView> implements MembersInjector<HtmlCardWebView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<DpsAbstractWebView> supertype;

  public HtmlCardWebView$$InjectAdapter() {
    // The null provide key together with the "members/" key means this binding can only inject
    // fields into an existing view, never construct one.
    super(null, "members/com.bosch.kitchenexperience.droid.browseview.view.HtmlCardWebView", false, HtmlCardWebView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.delegates.ContentLifecycleDelegateFactory", HtmlCardWebView.class, getClass().getClassLoader());
    // The "members/" key asks for the superclass's field injector rather than a way to create a
    // DpsAbstractWebView.
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.webview.DpsAbstractWebView", HtmlCardWebView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(HtmlCardWebView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    // The superclass's injected fields are filled by its own binding, on the same instance.
    supertype.injectMembers(object);
  }
}
