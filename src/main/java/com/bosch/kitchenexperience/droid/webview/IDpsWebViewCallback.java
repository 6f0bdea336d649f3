package com.bosch.kitchenexperience.droid.webview;

import android.view.MotionEvent;

/**
 * Callbacks a DPS web view sends to its owner.
 */
@SuppressWarnings("PMD.CommentDefaultAccessModifier") // Keep package internal
public interface IDpsWebViewCallback {

   /**
    * Callback executed when the page is finished loading.
    */
   void onPageFinished();

   /**
    * Callback that is called when the scroll position of the webview changed.
    *
    * @param l    the x scroll
    * @param t    the y scroll
    * @param oldl the old x scroll
    * @param oldt the old y scroll
    */
   void onScrollChanged(int l, int t, int oldl, int oldt);

   /**
    * Decides whether the touch event is rejected.
    *
    * @param event the motion event send by the touch
    * @return true, if the event is rejected, false, if not.
    */
   boolean rejectOnTouchEvent(MotionEvent event);
}
