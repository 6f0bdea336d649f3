/*
 * Dagger members-injection binding for DpsSystemWebView. attach looks up one binding per injected
 * field by its key string, plus the SystemWebView supertype binding. getDependencies reports those
 * bindings so the graph can link and check them. injectMembers copies each binding's instance into
 * the view's fields and then lets the supertype binding inject what the parent class declares.
 * attach must run before getDependencies or injectMembers, because the binding fields stay null
 * until it does.
 */
package com.bosch.kitchenexperience.droid.webview;

import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.collectionview.gesture.DpsGestureDetector;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.apache.cordova.engine.SystemWebView;

/**
 * Dependency Injection mechanism to construct specific requirements for this view object instances.
 */
public final class DpsSystemWebView$$InjectAdapter extends Binding<DpsSystemWebView> implements MembersInjector<DpsSystemWebView> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<DpsGestureDetector> _centralGestureDetector;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<WebViewUtils> _webViewUtils;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<SystemWebView> supertype;


    public DpsSystemWebView$$InjectAdapter() {
        // A null provide key with a "members/" key makes this binding inject fields into an
        // existing view rather than construct one; false marks it as not a singleton.
        super(null, "members/com.bosch.kitchenexperience.droid.webview.DpsSystemWebView", false, DpsSystemWebView.class);
    }

    @Override
    public void attach( final Linker linker ) {
        // Each key string must match the fully qualified type that a module binds, or linking
        // fails when the graph validates; DpsSystemWebView is passed as the class requiring the
        // binding.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", DpsSystemWebView.class, getClass().getClassLoader());
        _centralGestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding( "com.bosch.kitchenexperience.droid.collectionview.gesture.DpsGestureDetector", DpsSystemWebView.class, getClass().getClassLoader() );
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding( "com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", DpsSystemWebView.class, getClass().getClassLoader() );
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding( "com.bosch.kitchenexperience.droid.utils.NetworkUtils", DpsSystemWebView.class, getClass().getClassLoader() );
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding( "com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", DpsSystemWebView.class, getClass().getClassLoader() );
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding( "com.bosch.kitchenexperience.droid.web.WebViewUtils", DpsSystemWebView.class, getClass().getClassLoader() );
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding( "com.bosch.kitchenexperience.droid.chrome.ChromeCustomization", DpsSystemWebView.class, getClass().getClassLoader() );
        // The two extra flags tell the linker that the supertype binding may exist without
        // injectable members of its own and is a library binding.
        supertype = (Binding<SystemWebView>) linker.requestBinding( "members/org.apache.cordova.engine.SystemWebView", DpsSystemWebView.class, getClass().getClassLoader(), false, true );
    }

    @Override
    public void getDependencies( final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings ) {
        // Every binding goes into the members set and none into the get set, because the view gets
        // its dependencies through fields, not constructor arguments.
        injectMembersBindings.add( _signalFactory );
        injectMembersBindings.add( _centralGestureDetector );
        injectMembersBindings.add( _backgroundExecutor );
        injectMembersBindings.add( _networkUtils );
        injectMembersBindings.add( _threadUtils );
        injectMembersBindings.add( _webViewUtils );
        injectMembersBindings.add( _chromeCustomization );
        injectMembersBindings.add( supertype );
    }

    @Override
    public void injectMembers( final DpsSystemWebView object ) {
        // Each get() returns what the bound provider supplies at this moment, so the view receives
        // whatever scoping the module declares.
        object._signalFactory = this._signalFactory.get();
        object._centralGestureDetector = this._centralGestureDetector.get();
        object._backgroundExecutor = this._backgroundExecutor.get();
        object._networkUtils = this._networkUtils.get();
        object._threadUtils = this._threadUtils.get();
        object._webViewUtils = this._webViewUtils.get();
        object._chromeCustomization = this._chromeCustomization.get();
        // The supertype runs last, after this class's own fields are set.
        supertype.injectMembers( object );
    }
}
