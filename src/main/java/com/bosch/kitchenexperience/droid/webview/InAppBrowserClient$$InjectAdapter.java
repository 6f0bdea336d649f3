/*
 * Dagger members-injection binding that supplies NetworkUtils and SharedResourceUtils to an
 * InAppBrowserClient. attach looks up both bindings by class-name key, getDependencies declares
 * them for linker validation, and injectMembers writes the resolved instances into the client's
 * package-visible fields; the client triggers this through the application graph in its
 * constructor.
 */
package com.bosch.kitchenexperience.droid.webview;

import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding injecting the dependencies of the {@link InAppBrowserClient}.
 */
public final class InAppBrowserClient$$InjectAdapter extends Binding<InAppBrowserClient> implements MembersInjector<InAppBrowserClient> {
    private Binding<NetworkUtils> _networkUtils;
    private Binding<SharedResourceUtils> _sharedResourceUtils;

    public InAppBrowserClient$$InjectAdapter() {
        // No provide key is given, so this binding only injects fields into an existing instance,
        // and it is not a singleton.
        super(null, "members/com.bosch.kitchenexperience.droid.webview.InAppBrowserClient", false, InAppBrowserClient.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.NetworkUtils", InAppBrowserClient.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.SharedResourceUtils", InAppBrowserClient.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_sharedResourceUtils);
    }

    @Override
    public void injectMembers(InAppBrowserClient object) {
        // Calls get on the bindings set in attach, so attach must have run first.
        object._networkUtils = _networkUtils.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
    }
}
