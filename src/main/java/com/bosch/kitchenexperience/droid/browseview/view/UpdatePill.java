/*
 * A tappable pill view that passes taps to a controller and restyles itself from a style
 * descriptor. A tap can arrive as an ordinary click or through the gesture listener, whose single
 * tap calls performClick. Both paths end in the click listener, which calls onUpdatePillTapped on
 * the controller given to setViewController. setCustomStyle finds its child views by the ids
 * refresh_icon and pill_text, so the layout holding them must already be inflated. It also adjusts
 * the pill's own layout params and background, so both must exist when it is called.
 */
package com.bosch.kitchenexperience.droid.browseview.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.chrome.ChromeStyleDescriptor;
import com.bosch.kitchenexperience.droid.chrome.ChromeView;
import com.bosch.kitchenexperience.droid.collectionview.controller.AbstractEntityViewController;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.utils.FontUtils;

public class UpdatePill extends RelativeLayout implements ChromeView, HasOnGestureListener {

   private AbstractEntityViewController _viewController;
   private OnGestureListener _gestureListener;
   /**
    * A padding in device-independent units, converted to pixels in setCustomStyle by scaling with
    * xdpi / DENSITY_DEFAULT (160); for example, xdpi 320 gives 20 × 2 = 40 px.
    */
   private final int UPDATE_PADDING = 20;

   public UpdatePill(Context context, AttributeSet attrs) {
      super(context, attrs);
      MainApplication.getApplication().getApplicationGraph().inject(this);
      addOnClickListener();
      // onDown and onUp return true so the gesture is treated as handled. onSingleTapUp goes
      // through performClick, so gesture taps and ordinary clicks share one path.
      _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapUp(MotionEvent e) {
               performClick();
               return true;
            }
            @Override public boolean onUp(MotionEvent ev) { return true; }
         };
   }

   public void setViewController(AbstractEntityViewController controller) {
      this._viewController = controller;
   }

   private void addOnClickListener() {
      this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // If no controller has been set, the tap is ignored.
               if (_viewController != null) {
                  _viewController.onUpdatePillTapped(UpdatePill.this);
               }
            }
         });
   }

   //////////////////////
   // HasOnGestureListener Interface Methods
   //////////////////////
   @Override
   public OnGestureListener getOnGestureListener() {
      return _gestureListener;
   }

   //////////////////////////
   // ChromeView Interface Methods
   //////////////////////////
   @Override
   public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
      ImageView refreshIcon = (ImageView)findViewById(R.id.refresh_icon);
      TextView updateText = (TextView)findViewById(R.id.pill_text);
      // A null descriptor leaves everything as it is. Otherwise each property is applied only when
      // it is non-null, so any mix of properties can be set.
      if (ccsd != null) {
         // Apply properties according to the CSS Properties
         if (ccsd.fontColor != null) {
            updateText.setTextColor(ccsd.fontColor.intValue());
         }
         if (ccsd.fontFace != null) {
            updateText.setTypeface(fontUtils.getFontFace(ccsd.fontFace));
         }
         if (ccsd.fontSize != null) {
            updateText.setTextSize(ccsd.fontSize.intValue());
            ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
            //TODO: This value isn't being defined anywhere, is a constant really the desired approach for this
            float density = Math.round((float) UPDATE_PADDING * (this.getContext().getResources().getDisplayMetrics().xdpi
               / DisplayMetrics.DENSITY_DEFAULT));
            // setTextSize(int) takes scaled pixels, but getTextSize returns raw pixels. For
            // example, font size 14 at scale 2 gives 28 px; adding 40 px of padding at xdpi 320
            // gives a height of 68.
            layoutParams.height = Math.round(updateText.getTextSize() + density);
            this.setLayoutParams(layoutParams);
            this.requestLayout();
         }
         if (ccsd.primaryColor != null) {
            // The single-argument setColorFilter tints the icon with the given colour.
            refreshIcon.setColorFilter(ccsd.primaryColor.intValue());
         }

         if (ccsd.backgroundColor != null) {
            Drawable updatePill = this.getBackground();
            // SRC_IN keeps the drawable's shape and replaces its colour with the descriptor's
            // background colour.
            updatePill.setColorFilter(ccsd.backgroundColor, PorterDuff.Mode.SRC_IN);
            if (ccsd.backgroundOpacity != null) {
               // Opacity is only applied when a background colour is also given. Its 0–1 value is
               // scaled to the 0–255 alpha range, and the cast truncates: for example, 0.5 × 255 =
               // 127.5 becomes 127.
               int opacity = (int)(ccsd.backgroundOpacity * 255);
               updatePill.setAlpha(opacity);
            }
         }
      }
   }
}
