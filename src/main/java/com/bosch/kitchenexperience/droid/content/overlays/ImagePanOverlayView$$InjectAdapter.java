package com.bosch.kitchenexperience.droid.content.overlays;

import com.bosch.kitchenexperience.droid.content.RendererFactory;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects the fields of {@link ImagePanOverlayView} through {@link #injectMembers(ImagePanOverlayView)}.
 */
public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView> implements MembersInjector<ImagePanOverlayView>
{

    /** fields for members injections */
    private Binding<ViewFactory> _viewFactory;
    /**
     * Bindings resolved in attach and read on each injection.
     */
    private Binding<RendererFactory> _rendererFactory;

    public ImagePanOverlayView$$InjectAdapter()
    {
        // The key prefixed with members marks this as a members-only binding; the class has no
        // injectable constructor.
        super(null, "members/com.bosch.kitchenexperience.droid.content.overlays.ImagePanOverlayView", false, ImagePanOverlayView.class);
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // This element is not a constructor or static injection

        // get the referenced fields to inject
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.factories.ViewFactory",
            ImagePanOverlayView.class, getClass().getClassLoader());
        // Keys are the fully qualified type names, and must match the types of the injected
        // fields.
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.RendererFactory", ImagePanOverlayView.class,
            getClass().getClassLoader());
    }

    /** {@inheritDoc} */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Both bindings are members-injection dependencies, so the graph can check them before
        // injection.
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_rendererFactory);
    }

    /** {@inheritDoc} */
    @Override
    public void injectMembers(ImagePanOverlayView object)
    {
        // perform field injections for members of the concrete instance
        object._viewFactory = _viewFactory.get();
        // The fields are package-private so this adapter in the same package can assign them.
        object._rendererFactory = _rendererFactory.get();
    }
}
