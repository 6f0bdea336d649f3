/*
 * Turns an article overlay model into the view that renders it, choosing the view class from the
 * model's runtime type and passing along only the injected helpers that view needs. Image overlays
 * can be built as up to three layered image views joined by a crossfade view. Hyperlink overlays
 * are rebuilt as button overlays and sent down the button path. The factory also builds state
 * views for multi-state overlays, handing itself in so that nested overlays come back through it.
 * It also supplies the remote view and notification builder used by audio overlays.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.articlemodel.Asset;
import com.bosch.kitchenexperience.droid.articlemodel.AudioOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.ButtonOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.HyperlinkOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.ImageOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.ImagePanOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.ImageSequenceOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.MultiStateOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.OnEventOverlayBinding;
import com.bosch.kitchenexperience.droid.articlemodel.OpenLinkAction;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.articlemodel.PdfAsset;
import com.bosch.kitchenexperience.droid.articlemodel.RasterAsset;
import com.bosch.kitchenexperience.droid.articlemodel.ScrollableFrameOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.VideoOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.WebviewOverlay;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils;
import com.bosch.kitchenexperience.droid.collectionview.model.VideoOverlayViewModel;
import com.bosch.kitchenexperience.droid.content.LoadPriority;
import com.bosch.kitchenexperience.droid.content.MediaPlaybackManager;
import com.bosch.kitchenexperience.droid.content.RendererFactory;
import com.bosch.kitchenexperience.droid.content.overlays.web.WebOverlayView;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.image.BitmapFactory;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.BitmapUtils;
import com.bosch.kitchenexperience.droid.utils.MediaUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OverlayFactory {

    /**
     * The injection adapter assigns these after the no-argument constructor returns; they are null
     * before that.
     */
    @Inject
    RendererFactory _rendererFactory;

    @Inject
    ArticleViewUtils _articleViewUtils;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    BitmapUtils _bitmapUtils;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    MediaPlaybackManager _mediaManager;
    @Inject
    MediaUtils _mediaUtils;

    /**
     * The instanceof checks run in order and the first match wins, so if one model class ever
     * extends another, the more specific check must come first. An unknown overlay type falls
     * through every branch and returns null. A null result also comes back when the image or
     * hyperlink helper cannot build a view.
     */
    public IOverlayView contentForOverlay(final CollectionContext collectionContext, final DynamicContentContext context, final Overlay overlay, final float thumbnailScale, final IOverlayDataStore viewState) {
        IOverlayView overlayContent = null;

        if (overlay instanceof ImageOverlay) {
            overlayContent = contentForImageOverlay(collectionContext, context, (ImageOverlay) overlay, thumbnailScale);
        }
        else if (overlay instanceof HyperlinkOverlay) {
            overlayContent = contentForHyperlinkOverlay(collectionContext, context, (HyperlinkOverlay) overlay, viewState);
        }
        else if (overlay instanceof MultiStateOverlay) {
            // The factory passes itself so the multi-state view can call createStateView for each
            // of its states.
            overlayContent = new MultiStateOverlayView(collectionContext, context, (MultiStateOverlay) overlay, viewState, this, new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils);
        }
        else if (overlay instanceof ButtonOverlay) {
            overlayContent = contentForButtonOverlay(collectionContext, context, (ButtonOverlay) overlay, viewState);
        }
        else if (overlay instanceof WebviewOverlay) {
            overlayContent = new WebOverlayView(collectionContext, context, (WebviewOverlay) overlay, _signalFactory, _threadUtils);
        }
        else if (overlay instanceof VideoOverlay) {
            // The view model comes from the collection context rather than being built here, and
            // the cast assumes that context returns a VideoOverlayViewModel for every video
            // overlay.
            VideoOverlayViewModel viewModel = (VideoOverlayViewModel) collectionContext.getOverlay(collectionContext, context, overlay);
            return new VideoOverlayView(collectionContext, context, viewModel, _signalFactory);
        }
        else if (overlay instanceof ScrollableFrameOverlay) {
            return new ScrollableFrameOverlayView(collectionContext, context, (ScrollableFrameOverlay) overlay, thumbnailScale, _signalFactory);
        }
        else if (overlay instanceof ImageSequenceOverlay) {
                overlayContent = new ImageSequenceOverlayView(collectionContext, context, (ImageSequenceOverlay) overlay, _bitmapUtils);
        }
        else if (overlay instanceof ImagePanOverlay) {
            return new ImagePanOverlayView(collectionContext, context, (ImagePanOverlay) overlay, thumbnailScale, _signalFactory);
        }
        else if (overlay instanceof AudioOverlay) {
            return new AudioOverlayView(collectionContext, context, (AudioOverlay) overlay, _executor, _threadUtils, _mediaUtils, _mediaManager, _bitmapFactory, _bitmapUtils, _signalFactory);
        }

        return overlayContent;
    }

    @SuppressWarnings("ConstantConditions")
    private IOverlayView contentForImageOverlay(final CollectionContext collectionContext, final DynamicContentContext context, final ImageOverlay overlay, final float thumbnailScale) {

        IOverlayView content = null;

        if (overlay.asset == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", overlay.id);
        }
        else {
            ImageOverlayView thumbnailView = null;
            IOverlayView fullView;
            ImageOverlayView viewportView = null;

            // For PDF assets the flag selects the PDF renderer and also sets the last constructor
            // argument of every layer to false; raster assets get true.
            boolean isPdfOverlay = overlay.asset instanceof PdfAsset;

            //the thumbnail asset, if it's available.
            if (overlay.thumbnail != null) {
                // The thumbnail loads under the background priority, so it can appear before the
                // full asset, which loads at normal overlay priority.
                thumbnailView = new ImageOverlayView(collectionContext, context, overlay, overlay.thumbnail, _rendererFactory.rendererForAsset(overlay.thumbnail), LoadPriority.ContentType.OVERLAY_BACKGROUND, thumbnailScale, _signalFactory, !isPdfOverlay);
            }

            //the normal (full) view of the asset
            fullView = new ImageOverlayView(collectionContext, context, overlay, overlay.asset, isPdfOverlay ? _rendererFactory.rendererForPdfAsset((PdfAsset)overlay.asset, false, null) : _rendererFactory.rendererForAsset(overlay.asset), LoadPriority.ContentType.OVERLAY, thumbnailScale, _signalFactory, !isPdfOverlay);

            //pdf assets also get a "viewport" view of the PDF asset
            if (isPdfOverlay) {
                // This PDF renderer gets true where the full view's renderer got false, giving a
                // separate renderer for the viewport layer.
                viewportView = new ImageOverlayView(collectionContext, context, overlay, overlay.asset, _rendererFactory.rendererForPdfAsset((PdfAsset) overlay.asset, true, null), LoadPriority.ContentType.OVERLAY_VIEWPORT, thumbnailScale, _signalFactory, !isPdfOverlay);
            }

            //the crossfade overlay view to hide the changes between the bottom and top level renderers/views
            if (viewportView != null || thumbnailView != null) {
                content = new CrossfadeOverlayView(collectionContext.getActivity(),
                                                                           LoadPriority.ContentType.OVERLAY,
                                                                           thumbnailView,
                                                                           fullView,
                                                                           viewportView,
                                                                           _signalFactory,
                                                                           context,
                                                                           overlay,
                                                                           -1);
            }
            else {
                content = fullView;
            }
            // The description goes on whichever view is returned, so for a crossfade it sits on
            // the wrapper and not on the inner layers.
            if (overlay.contentDescriptionForAutomation != null) {
                content.getView().setContentDescription(overlay.contentDescriptionForAutomation);
            }
        }

        return content;
    }

    /**
     * Without bounds no button can be laid out, so null is returned. Otherwise a stand-alone
     * button overlay with the same id and bounds is built and passed to contentForButtonOverlay.
     */
    private ButtonOverlayView contentForHyperlinkOverlay(final CollectionContext collectionContext, final DynamicContentContext context, final HyperlinkOverlay overlay, final IOverlayDataStore viewState) {
        ButtonOverlayView content = null;

        if (overlay.bounds != null) {
            ButtonOverlay buttonOverlay = new ButtonOverlay(overlay.id);
            buttonOverlay.bounds = overlay.bounds;
            // The link text serves as the automation description only when no explicit one is
            // given. If both the URI and the description are null, the description stays null.
            if (overlay.uri != null && overlay.contentDescriptionForAutomation == null) {
                buttonOverlay.contentDescriptionForAutomation = overlay.uri.toString();
            }
            else {
                buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;
            }

            // add an OpenLinkAction that is triggered when the button is clicked
            OnEventOverlayBinding oeoBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            // The action is built even when the URI is null, so the button then carries a click
            // binding with a null link.
            OpenLinkAction nestedOpenLinkAction = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation, overlay.openInApplication);
            oeoBinding.action = nestedOpenLinkAction;
            buttonOverlay.bindings.add(oeoBinding);
            Asset buttonAsset;
            // Each state asset is optional. With neither URI set, the button has a click binding
            // but no normal or down image.
            if (overlay.upStateAssetUri != null) {
                //the "normal" asset is expected to be encoded (sized) at the hyperlinkoverlay bounds width & height
                buttonAsset = new RasterAsset(overlay.upStateAssetUri, overlay.upStateAssetSource, new Dimension(overlay.bounds.width(), overlay.bounds.height()));
                buttonOverlay.normalAsset = buttonAsset;
            }
            if (overlay.downStateAssetUri != null) {
                //the "down" asset is expected to be encoded (sized) at the hyperlinkoverlay bounds width & height
                buttonAsset = new RasterAsset(overlay.downStateAssetUri, overlay.downStateAssetSource, new Dimension(overlay.bounds.width(), overlay.bounds.height()));
                buttonOverlay.downAsset = buttonAsset;
            }
            content = contentForButtonOverlay(collectionContext, context, buttonOverlay, viewState);
        }
        return content;
    }

    private ButtonOverlayView contentForButtonOverlay(final CollectionContext collectionContext, final DynamicContentContext context, final ButtonOverlay overlay, final IOverlayDataStore viewState) {
        return new ButtonOverlayView(collectionContext, context, overlay, viewState, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
    }

    /**
     * Package-private so that the multi-state view can build each state. The factory passes itself
     * on so a state can create its own nested overlay views.
     */
    StateView createStateView(CollectionContext collectionContext, DynamicContentContext context, MultiStateOverlay.State state, float thumbnailScale, IOverlayDataStore viewState) {
        return new StateView(collectionContext, context, state, thumbnailScale, viewState, this, _articleViewUtils, _threadUtils, _signalFactory);
    }

    RemoteViews getViewForAudioNotification() {
        // The layout is read from the application's own package, which is taken from the global
        // application context rather than the caller's context.
        return new RemoteViews(MainApplication.getAppContext().getPackageName(),
                R.layout.view_audio_notification);
    }

    NotificationCompat.Builder getBuilderForAudioNotification(Context context) {
        // A new builder is returned on each call, so callers do not share builder state.
        return new NotificationCompat.Builder(context);
    }
}
