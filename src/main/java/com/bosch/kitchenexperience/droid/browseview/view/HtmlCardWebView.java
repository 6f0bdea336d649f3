/*
 * Builds a card that shows the HTML page at a given Uri inside a web view and keeps it hidden
 * until the page has loaded. The constructor sets the display flags and creates the lifecycle
 * delegate, then calls postConstructInitialize. After that it registers a visibility blocker and
 * prepares the underlying view. When onPageFinished runs, the view fades from transparent to
 * opaque over 300 ms. The blocker is removed as soon as that fade starts.
 */
package com.bosch.kitchenexperience.droid.browseview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.content.LoadPriority;
import com.bosch.kitchenexperience.droid.content.delegates.ContentLifecycleDelegateFactory;
import com.bosch.kitchenexperience.droid.webview.DpsAbstractWebView;
import com.bosch.kitchenexperience.droid.webview.IDpsWebViewSetting;

import javax.inject.Inject;

/**
 * HTML-based card content that scales the page to fit the WebView and fades in once loaded.
 */
public class HtmlCardWebView extends DpsAbstractWebView {

   @Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

   /**
    * The blocker is matched by object identity, so the same instance must be passed both to add
    * and to remove it.
    */
   private final Object HTMLCARD_VISIBILITY_BLOCKER = new Object();

   public HtmlCardWebView(CollectionContext collectionContext, DynamicContentContext contentContext,
                          Uri uri) {
      super(IDpsWebViewSetting.WebViewType.CARD, collectionContext, contentContext,
            "HTMLCard", false);
      
      // This check runs only after the superclass constructor has finished.
      if (uri == null) {
         throw new IllegalArgumentException("Uri is null");
      }

      _uri = uri;

      _scaleContentToFit = true;
      _useTransparentBackground = false;
      _userInteractionEnabled = true;

      // The injected factory is read straight after super returns, so it must already be set by
      // then; a null factory throws NullPointerException here.
      _lifecycleDelegate = _contentLifecycleDelegateFactory
         .createHtmlAssetLifecycleDelegate(this, LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory, _threadUtils);

      // Called only once the Uri, the flags and the lifecycle delegate have been assigned.
      postConstructInitialize();

      // Keep the card hidden until the page has finished loading
      _lifecycleDelegate.addVisibilityBlocker(HTMLCARD_VISIBILITY_BLOCKER);

      View view = _dpsCordovaWebView.getView();
      view.setContentDescription(contentContext.getDynamicContent().getTitle());
      // A pivot of (0, 0) makes any scale applied to the view grow from its top-left corner.
      view.setPivotX(0);
      view.setPivotY(0);
      view.setBackgroundColor(Color.TRANSPARENT);
   }

   
   @Override public void onPageFinished() {
      super.onPageFinished();

      View view = _dpsCordovaWebView.getView();
      ObjectAnimator alphaAnimator =
         ObjectAnimator.ofFloat(view, View.ALPHA, new float[] { 0.0f, 1.0f});
      alphaAnimator.setDuration(300);
      alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
               // The blocker is lifted at the first frame, while the alpha is still 0, so the card
               // is unblocked while it is fully transparent.
               getLifecycleDelegate().removeVisibilityBlocker(HTMLCARD_VISIBILITY_BLOCKER);
            }
         });
      alphaAnimator.start();
   }
}
