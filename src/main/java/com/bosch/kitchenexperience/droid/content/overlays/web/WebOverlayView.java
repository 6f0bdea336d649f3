package com.bosch.kitchenexperience.droid.content.overlays.web;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;

import com.bosch.kitchenexperience.droid.analytics.OverlayTracker;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.articlemodel.WebviewOverlay;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.content.IScalableContent;
import com.bosch.kitchenexperience.droid.content.delegates.ContentLifecycleDelegateFactory;
import com.bosch.kitchenexperience.droid.content.overlays.IOverlayView;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.webview.DpsAbstractWebView;
import com.bosch.kitchenexperience.droid.webview.IDpsWebViewSetting;

import javax.inject.Inject;

/**
 * Web view that renders an HTML overlay of an article.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements IScalableContent, IOverlayView {
    /**
     * Read by the constructor below, so it must already be injected when the superclass
     * constructor returns; otherwise creating the lifecycle delegate throws NullPointerException.
     */
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
    private final WebviewOverlay _overlay;
    private final OverlayTracker _tracker;

    /**
     * Ratio of current to anchor scale that was last applied. It starts at 0, so the first nonzero
     * ratio is always applied.
     */
    private float _localScalingFactor;

    // This will be the width/height of the web view before any scaling is applied.
    private int _origHeight;
    /**
     * A value below 1 means the size has not been captured yet. Each value is read once from the
     * layout params and then kept as the unscaled baseline.
     */
    private int _origWidth;


    public WebOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext,
                          WebviewOverlay overlay, SignalFactory signalFactory,
                          ThreadUtils threadUtils) {
        // The content context must hold an Article; otherwise this cast throws ClassCastException.
        super(IDpsWebViewSetting.WebViewType.OVERLAY, collectionContext, contentContext, overlay.id, ((Article) contentContext.getDynamicContent()).isMigrated());

        _overlay = overlay;

        _tracker = new OverlayTracker(overlay, (Article) contentContext.getDynamicContent(),
                collectionContext.getCollectionElement());

        // the uri for an overlay is the URI of the HTML
        _uri = _overlay.uri;

        // These settings and the lifecycle delegate are assigned before postConstructInitialize()
        // runs.
        _scaleContentToFit = _overlay.scaleContentToFit;
        _useTransparentBackground = _overlay.useTransparentBackground;
        _userInteractionEnabled = _overlay.userInteractionEnabled;

        _lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(
                this, overlay.autoStart, overlay.autoStartDelay, _collectionContext, _backgroundExecutor, signalFactory, threadUtils);

        // let the implementation get itself created and attached to the view
        postConstructInitialize();

        // This uses the Cordova view, so it must come after postConstructInitialize(), as the
        // pivot setup below does.
        if (_overlay.contentDescriptionForAutomation != null) {
            _dpsCordovaWebView.getView().setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        /**
         * Overlays can be animated using properties on the view, like scale, rotation, alpha.
         * To anchor them at the upper left corner, we need to set pivot x and y.
         */
        _dpsCordovaWebView.getView().setPivotX(0);
        _dpsCordovaWebView.getView().setPivotY(0);



    }

    public WebviewOverlay getArticleOverlay() {
        return _overlay;
    }

    @Override
    public void unloadContent() {
        super.unloadContent();
    }

    /**
     * Returns the same object as getArticleOverlay(), typed as the base Overlay.
     */
    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    /**
     * Scales the web view by current / anchor and divides its layout size by the same ratio, so
     * its on-screen footprint stays at the original size. Example: anchor 2.0 and current 3.0 give
     * 1.5; a 300 x 200 layout becomes 200 x 133 and is drawn at 1.5x as about 300 x 200.
     * anchorScalingFactor must be nonzero.
     */
    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect parentViewport, boolean onScaleEnd) {
        //Save the previous local scale factor so the scale is only applied when it changes.
        float _prevLocalScalingFactor = _localScalingFactor;
        _localScalingFactor = currentScalingFactor / anchorScalingFactor;

        // Repeated calls with an unchanged ratio are skipped, so the layout size is not recomputed
        // each time.
        if (Float.compare(_localScalingFactor, _prevLocalScalingFactor) != 0) {

            View v = _dpsCordovaWebView.getView();

            v.setScaleX(_localScalingFactor);
            v.setScaleY(_localScalingFactor);

            // Layout params are null before the view is added to a parent. In that case only the
            // scale is applied, and the baseline is captured on a later call.
            if (v.getLayoutParams() != null) {
                // save the original height of this web view so that we
                // have it as a baseline to scale up or down the overlay
                if (_origHeight < 1) {
                    _origHeight = v.getLayoutParams().height;
                }
                if (_origWidth < 1) {
                    _origWidth = v.getLayoutParams().width;
                }

                // The size is always derived from the captured baseline, never from the current
                // size, so repeated scaling does not compound.
                v.getLayoutParams().height = Math.round(((float) _origHeight) / _localScalingFactor);
                v.getLayoutParams().width = Math.round(((float) _origWidth) / _localScalingFactor);

            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect parentViewport, boolean viewInMotion) {
        // Don't do anything
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }


}
