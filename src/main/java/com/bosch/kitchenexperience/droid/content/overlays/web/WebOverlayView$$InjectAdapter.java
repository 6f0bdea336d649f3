/*
 * Sets the injected field of a WebOverlayView for Dagger. attach must run first: it asks the
 * linker for the factory binding and for DpsAbstractWebView's members binding. getDependencies
 * reports both, and injectMembers sets the field, then passes the same object to the parent
 * binding.
 */
package com.bosch.kitchenexperience.droid.content.overlays.web;

import com.bosch.kitchenexperience.droid.content.delegates.ContentLifecycleDelegateFactory;
import com.bosch.kitchenexperience.droid.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects the fields in the WebOverlayView.  This class is auto-generated
 * and should not be edited directly.
 *
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView> {
    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
    private Binding<DpsAbstractWebView> supertype;

    public WebOverlayView$$InjectAdapter() {
        // No provide key and not a singleton: this binding only injects members into an existing
        // instance and never creates one.
        super(null, "members/com.bosch.kitchenexperience.droid.content.overlays.web.WebOverlayView",
                false, WebOverlayView.class);
    }

    @Override
    public void attach(Linker linker) {
        _contentLifecycleDelegateFactory =
                (Binding<ContentLifecycleDelegateFactory>) linker
                        .requestBinding("com.bosch.kitchenexperience.droid.content.delegates.ContentLifecycleDelegateFactory",
                                WebOverlayView.class, getClass().getClassLoader());

        // The last two flags mark the parent binding as not needing injections of its own and as
        // library-provided, so linking still succeeds if it has none.
        supertype = (Binding<DpsAbstractWebView>) linker
                .requestBinding("members/com.bosch.kitchenexperience.droid.webview.DpsAbstractWebView",
                        WebOverlayView.class, getClass().getClassLoader(), false, true);

    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_contentLifecycleDelegateFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(WebOverlayView object) {
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();

        supertype.injectMembers(object);
    }
}
