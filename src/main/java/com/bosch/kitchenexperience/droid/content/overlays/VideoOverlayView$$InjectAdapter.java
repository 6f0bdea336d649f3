package com.bosch.kitchenexperience.droid.content.overlays;

import com.bosch.kitchenexperience.droid.content.MediaPlaybackManager;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of {@link VideoOverlayView}.  Use this class to
 * inject members into an instance of {@code VideoOverlayView}.  Typically,
 * only injection frameworks will need to use this class.
 * <p/>
 * This class is provided with the expectation that it will be fed into a
 * {@link dagger.ObjectGraph} as a binding or a {@link dagger.MembersInjector}.  It
 * will then create and configure instances of {@code VideoOverlayView}, injecting
 * the fields and methods annotated for dependency injection.
 */
public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {
    private Binding<BackgroundExecutor> _executor;
    private Binding<MediaPlaybackManager> _mediaManager;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<ViewFactory> _viewFactory;

    public VideoOverlayView$$InjectAdapter() {
        // The key "members/" plus the class name identifies a members-only binding; NOT_SINGLETON
        // means no instance is cached.
        super(null, "members/com.bosch.kitchenexperience.droid.content.overlays.VideoOverlayView", NOT_SINGLETON, VideoOverlayView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Keys are fully qualified type names and must match the keys under which the graph
        // provides these types.
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", VideoOverlayView.class, getClass().getClassLoader());
        _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.MediaPlaybackManager", VideoOverlayView.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", VideoOverlayView.class, getClass().getClassLoader());
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.factories.ViewFactory", VideoOverlayView.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four are member dependencies; none are constructor dependencies, because the view is
        // built in code and injects itself.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_mediaManager);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_viewFactory);
    }

    @Override
    public void injectMembers(VideoOverlayView object) {
        // Assigns the fields directly, so they must stay non-private and in this package.
        object._executor = _executor.get();
        object._mediaManager = _mediaManager.get();
        object._threadUtils = _threadUtils.get();
        object._viewFactory = _viewFactory.get();
    }

}
