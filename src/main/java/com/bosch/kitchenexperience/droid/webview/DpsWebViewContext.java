/*
 * Holds what a DPS web view needs from its host. Fixed settings are read through
 * IDpsWebViewSetting, and the visibility, gesture, content and callback objects are set later by
 * config. Until config supplies an optional object, its getters return false or null and its
 * callback methods do nothing.
 */
package com.bosch.kitchenexperience.droid.webview;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnDoubleTapListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.VisibilityOverrider;
import com.bosch.kitchenexperience.droid.content.IContent;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.content.overlays.IOverlayView;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;

public class DpsWebViewContext {
    private final DpsActivity _dpsActivity;
    private final IDpsWebViewSetting _dpsWebViewSetting;

    private VisibilityOverrider _visibilityOverrider = null;
    private HasOnGestureListener _hasOnGestureListener = null;
    private HasOnDoubleTapListener _hasOnDoubleTapListener = null;
    private IContent _content = null;
    private IDpsWebViewCallback _dpsWebViewCallback = null;

    /**
     * Only the activity and the settings are required here. The other fields stay null until
     * config runs.
     */
    public DpsWebViewContext(final DpsActivity dpsActivity, final IDpsWebViewSetting dpsWebViewSetting) {
        _dpsActivity = dpsActivity;
        _dpsWebViewSetting = dpsWebViewSetting;
    }

    /**
     * Replaces all five optional objects at once. A null argument clears that object, and a later
     * config call overwrites earlier values.
     */
    public void config(final VisibilityOverrider visibilityOverrider,
                       final HasOnGestureListener hasOnGestureListener,
                       final HasOnDoubleTapListener hasOnDoubleTapListener,
                       final IContent content,
                       final IDpsWebViewCallback dpsWebViewCallback) {

        _visibilityOverrider = visibilityOverrider;
        _hasOnGestureListener = hasOnGestureListener;
        _hasOnDoubleTapListener = hasOnDoubleTapListener;
        _content = content;
        _dpsWebViewCallback = dpsWebViewCallback;
    }

    public DpsActivity getDpsActivity() {
        return _dpsActivity;
    }
    /**
     * Setting getters ask IDpsWebViewSetting on each call, so they return whatever the settings
     * object holds at that moment.
     */
    public CollectionContext getCollectionContext() { return _dpsWebViewSetting.getCollectionContext(); }
    public ContentElement getContentElement() { return _dpsWebViewSetting.getContentElement(); }
    public String getWebViewId() { return _dpsWebViewSetting.getWebViewId(); }
    public IDpsWebViewSetting.WebViewType getWebViewType() { return _dpsWebViewSetting.getWebViewType();}
    public boolean isMigrated() { return _dpsWebViewSetting.isMigrated();}
    public boolean scaleContentToFit() { return _dpsWebViewSetting.scaleContentToFit();}

    public boolean useTransparentBackground() { return _dpsWebViewSetting.useTransparentBackground();}
    public boolean userInteractionEnabled() { return _dpsWebViewSetting.userInteractionEnabled(); }

    /**
     * Without an overrider, the view counts as not acting visible.
     */
    public boolean actingVisible() {
        return (_visibilityOverrider != null) ? _visibilityOverrider.actingVisible() : false;
    }
    public OnGestureListener getOnGestureListener() { return (_hasOnGestureListener != null ) ? _hasOnGestureListener.getOnGestureListener() : null; }
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() { return (_hasOnDoubleTapListener != null) ? _hasOnDoubleTapListener.getOnDoubleTapListener() : null; }
    /**
     * The lifecycle delegate is null when no content has been configured.
     */
    public IContentLifecycle getLifecycleDelegate() { return (_content != null) ? _content.getLifecycleDelegate() : null; }

    /**
     * Overlay data exists only for content that is an IOverlayView. Other content, or none, yields
     * null.
     */
    public Overlay getData() { return (_content instanceof IOverlayView) ? ((IOverlayView)_content).getData() : null; }
    public DynamicContentContext getContentContext() { return _dpsWebViewSetting.getContentContext(); }

    /**
     * With no callback, the touch event is never rejected.
     */
    public boolean rejectOnTouchEvent(final MotionEvent event) {
        return (_dpsWebViewCallback != null) ? _dpsWebViewCallback.rejectOnTouchEvent(event) : false;
    }

    /**
     * Forwarded only when a callback is configured; otherwise the notification is dropped.
     */
    public void onPageFinished() {
        if (_dpsWebViewCallback != null) {
            _dpsWebViewCallback.onPageFinished();
        }
    }

    /**
     * All four scroll values pass to the callback unchanged and in the same order. Without a
     * callback nothing happens.
     */
    public void onScrollChanged(int l, int t, int oldl, int oldt) {

        if (_dpsWebViewCallback != null) {
            _dpsWebViewCallback.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
