/*
 * Supplies and fills in OverlayFactory instances for the dagger dependency-injection library,
 * which identifies each dependency by its fully qualified class name. The linker first calls
 * attach to look up one binding for each injected field. It then reads getDependencies to learn
 * which bindings must be ready. After that, get builds a new factory with its no-argument
 * constructor and passes it to injectMembers, which copies each binding's current value into the
 * matching field.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils;
import com.bosch.kitchenexperience.droid.content.MediaPlaybackManager;
import com.bosch.kitchenexperience.droid.content.RendererFactory;
import com.bosch.kitchenexperience.droid.image.BitmapFactory;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.BitmapUtils;
import com.bosch.kitchenexperience.droid.utils.MediaUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts as the binding, members injector and provider for the factory, so one object serves both
 * direct requests and requests for member injection only.
 */
public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory>
    implements MembersInjector<OverlayFactory>, Provider<OverlayFactory> {
    /**
     * Each field below stays null until attach runs, so get and injectMembers must only be called
     * after linking.
     */
    private Binding<RendererFactory> _rendererFactory;
    private Binding<ArticleViewUtils> _articleViewUtils;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<SignalFactory> _signalFactory;
    private Binding<BitmapUtils> _bitmapUtils;
    private Binding<BackgroundExecutor> _executor;
    private Binding<MediaPlaybackManager> _mediaManager;
    private Binding<MediaUtils> _mediaUtils;

    public OverlayFactory$$InjectAdapter() {
        // The first key is used when a factory instance is requested and the second, with the
        // members prefix, when only field injection is requested; the true flag marks the binding
        // as singleton, which matches the Singleton annotation on the class.
        super("com.bosch.kitchenexperience.droid.content.overlays.OverlayFactory", "members/com.bosch.kitchenexperience.droid.content.overlays.OverlayFactory", true, OverlayFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        // The class loader of this adapter resolves each key, and OverlayFactory is named as the
        // requester, so a missing binding can be reported against it.
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.RendererFactory", OverlayFactory.class, getClass().getClassLoader());
        _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils", OverlayFactory.class, getClass().getClassLoader());
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.image.BitmapFactory", OverlayFactory.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", OverlayFactory.class, getClass().getClassLoader());
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", OverlayFactory.class, getClass().getClassLoader());
        _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.BitmapUtils", OverlayFactory.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", OverlayFactory.class, getClass().getClassLoader());
        _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.MediaPlaybackManager", OverlayFactory.class, getClass().getClassLoader());
        _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.MediaUtils", OverlayFactory.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency goes into the members set and none into the get set, because the
        // constructor takes no arguments and all of them arrive through fields.
        injectMembersBindings.add(_rendererFactory);
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_bitmapUtils);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_mediaManager);
        injectMembersBindings.add(_mediaUtils);
    }

    @Override
    public OverlayFactory get() {
        // The order matters: the object exists before its fields are filled, so the constructor
        // must not use any injected field.
        OverlayFactory result = new OverlayFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(OverlayFactory object) {
        // Field names here must match the package-private injected fields of OverlayFactory, which
        // is why both classes live in the same package.
        object._rendererFactory = _rendererFactory.get();
        object._articleViewUtils = _articleViewUtils.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._threadUtils = _threadUtils.get();
        object._signalFactory = _signalFactory.get();
        object._bitmapUtils = _bitmapUtils.get();
        object._executor = _executor.get();
        object._mediaManager = _mediaManager.get();
        object._mediaUtils = _mediaUtils.get();
    }
}
