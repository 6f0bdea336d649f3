/*
 * Fills the injectable fields of a CollectionViewController from a Dagger object graph. The linker
 * first calls attach, which looks up one binding per dependency by its fully qualified type name.
 * getDependencies then reports those bindings so the graph can be checked and linked.
 * injectMembers finally copies each binding's value into the matching field of a given controller.
 * The calls must come in that order, because every binding field stays null until attach has run,
 * and injectMembers would then fail with a NullPointerException.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.content.MediaPlaybackManager;
import com.bosch.kitchenexperience.droid.content.MemoryManager;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationManager;
import com.bosch.kitchenexperience.droid.operation.download.ApplicationDownloadManager;
import com.bosch.kitchenexperience.droid.placeholder.peekaboo.PeekabooManager;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;
import com.bosch.kitchenexperience.droid.webview.DpsCordovaWebViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger {@link MembersInjector members injector} for {@link CollectionViewController}.
 */
public final class CollectionViewController$$InjectAdapter extends Binding<CollectionViewController> implements MembersInjector<CollectionViewController> {
    /**
     * One binding per injected field of CollectionViewController, in the same order in all three
     * methods. Each is set only by attach and is read later by getDependencies and injectMembers.
     */
    private Binding<BackgroundExecutor> _executor;
    private Binding<EntityFactory> _entityFactory;
    private Binding<ViewFactory> _viewFactory;
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<MemoryManager> _memoryManager;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<MediaPlaybackManager> _mediaManager;
    private Binding<PeekabooManager> _peekabooManager;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<EntitlementService> _entitlementService;
    private Binding<CollectionViewUtils> _collectionViewUtils;
    private Binding<ApplicationDownloadManager> _applicationDownloadManager;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<DpsCordovaWebViewFactory> _webViewFactory;
    private Binding<PinManager> _pinManager;
    private Binding<OperationManager> _operationManager;
    private Binding<OperationFactory> _operationFactory;

    /**
     * The provide key is null and the members key starts with "members/", so this binding injects
     * fields into a controller that already exists and never constructs one. The false argument
     * marks it as not a singleton, and the class argument names the type that requires these
     * dependencies.
     */
    public CollectionViewController$$InjectAdapter() {
        super(null, "members/com.bosch.kitchenexperience.droid.collectionview.controller.CollectionViewController", false, CollectionViewController.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        // Each request uses the dependency's fully qualified class name as its key and passes
        // CollectionViewController as the requester, so a missing binding is reported against that
        // class. It also passes this adapter's class loader. The cast is unchecked, so a binding
        // of the wrong type would only fail once its value is assigned in injectMembers.
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", CollectionViewController.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.model.factory.EntityFactory", CollectionViewController.class, getClass().getClassLoader());
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.factories.ViewFactory", CollectionViewController.class, getClass().getClassLoader());
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.controller.ViewControllerFactory", CollectionViewController.class, getClass().getClassLoader());
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.MemoryManager", CollectionViewController.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", CollectionViewController.class, getClass().getClassLoader());
        _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.MediaPlaybackManager", CollectionViewController.class, getClass().getClassLoader());
        _peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.placeholder.peekaboo.PeekabooManager", CollectionViewController.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.NetworkUtils", CollectionViewController.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementService", CollectionViewController.class, getClass().getClassLoader());
        _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.controller.CollectionViewUtils", CollectionViewController.class, getClass().getClassLoader());
        _applicationDownloadManager = (Binding<ApplicationDownloadManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.download.ApplicationDownloadManager", CollectionViewController.class, getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.bosch.kitchenexperience.droid.auth.AuthenticationModel", CollectionViewController.class, getClass().getClassLoader());
        _webViewFactory = (Binding<DpsCordovaWebViewFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.webview.DpsCordovaWebViewFactory", CollectionViewController.class, getClass().getClassLoader());
        // PinManager comes from the pinning package. Like every other key here, it must match a
        // binding in the graph, or linking fails.
        _pinManager = (Binding<PinManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager", CollectionViewController.class, getClass().getClassLoader());
        _operationManager = (Binding<OperationManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.OperationManager", CollectionViewController.class, getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.OperationFactory", CollectionViewController.class, getClass().getClassLoader());
    }

    /**
     * Adds the bindings needed to inject the members of {@link CollectionViewController}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into injectMembersBindings and getBindings is left empty. This
        // matches the null provide key in the constructor: the adapter adds only field
        // dependencies and never constructor ones.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_mediaManager);
        injectMembersBindings.add(_peekabooManager);
        injectMembersBindings.add(_networkUtils);
        // The order follows the field declarations. A new injected field needs a field, a request
        // in attach, an entry here and an assignment in injectMembers, or it stays null on the
        // controller.
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_collectionViewUtils);
        injectMembersBindings.add(_applicationDownloadManager);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_webViewFactory);
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(_operationManager);
        injectMembersBindings.add(_operationFactory);
    }

    /**
     * Injects any member fields on the given object.
     */
    @Override
    public void injectMembers(CollectionViewController object) {
        // Each field is set from its binding's get() on every call. Whether two controllers share
        // an instance therefore depends on how that dependency is scoped in the graph, not on this
        // adapter. The fields are assigned directly, so they must be visible to this class in the
        // same package.
        object._executor = _executor.get();
        object._entityFactory = _entityFactory.get();
        object._viewFactory = _viewFactory.get();
        object._controllerFactory = _controllerFactory.get();
        object._memoryManager = _memoryManager.get();
        object._threadUtils = _threadUtils.get();
        object._mediaManager = _mediaManager.get();
        object._peekabooManager = _peekabooManager.get();
        object._networkUtils = _networkUtils.get();
        object._entitlementService = _entitlementService.get();
        object._collectionViewUtils = _collectionViewUtils.get();
        object._applicationDownloadManager = _applicationDownloadManager.get();
        object._authenticationModel = _authenticationModel.get();
        object._webViewFactory = _webViewFactory.get();
        object._pinManager = _pinManager.get();
        object._operationManager = _operationManager.get();
        // The last assignment ends injection. The adapter runs no post-injection callback, so any
        // setup that needs these fields must happen after injectMembers returns.
        object._operationFactory = _operationFactory.get();
    }
}
