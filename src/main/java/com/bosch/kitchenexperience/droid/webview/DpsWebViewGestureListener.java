/*
 * Gesture callbacks for a DPS web view that decide whether a touch is claimed and what a confirmed
 * single tap does. onDown claims the gesture, onSingleTapConfirmed loads content for a hidden view
 * and records analytics for web overlays, and allowScroll passes scroll deltas through unchanged.
 */
package com.bosch.kitchenexperience.droid.webview;

import android.view.MotionEvent;
import android.view.View;

import com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker;
import com.bosch.kitchenexperience.droid.articlemodel.WebviewOverlay;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.content.overlays.web.WebOverlayView;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.UriUtils;

public class DpsWebViewGestureListener
    extends OnGestureListener.SimpleOnGestureListener {
   private final DpsAbstractWebView _dpsWebView;

   public DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
      _dpsWebView = dpsWebView;
   }

   @Override
   public boolean onDown(MotionEvent event) {
      // Claims the touch only when the wrapped view exists and either it is hidden or user
      // interaction is enabled; for example, a visible view with interaction disabled returns
      // false, so the gesture is not claimed.
      return _dpsWebView.getView() != null && (_dpsWebView.getVisibility() != View.VISIBLE || _dpsWebView.isUserInteractionEnabled());
   }

   @Override
   public boolean onSingleTapConfirmed(MotionEvent event) {
      boolean dispatchToEnclosingView = false;
      // A confirmed tap only acts on a hidden view; a missing or visible view returns false at
      // once.
      if (_dpsWebView.getView() == null || _dpsWebView.getVisibility() == View.VISIBLE) {
         return false;
      }

      if (_dpsWebView.loadContent()) {
         if (_dpsWebView instanceof WebOverlayView) {
            // Track clicks on web overlays that show http or file content
            WebviewOverlay article = ((WebOverlayView) _dpsWebView).getArticleOverlay();
            // Only http and file URIs are tracked, recorded as opened in the web viewer.
            if (UriUtils.isHttpUri(article.uri) || UriUtils.isFileUri(article.uri)) {
               ((WebOverlayView) _dpsWebView).getTracker().trackUrlClick(
                  article.uri.toString(),
                  AnalyticsTracker.UrlDestination.IN_WEB_VIEWER);
            }
         }
      }
      // Reached for every hidden view, whether or not loadContent succeeded, so the tap is
      // reported as handled to the enclosing view.
      dispatchToEnclosingView = true;
      return dispatchToEnclosingView;
   }

   @Override
   public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D delta) {
      DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", delta.x, delta.y);
      // The delta is returned unchanged, so the full scroll is allowed and the call only logs it.
      return delta;
   }
}
