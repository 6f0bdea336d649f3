/*
 * Shows one purchasable offer as a clickable row. Clicking it starts a purchase for the offer on a
 * background executor, using the current activity. init must supply the offer, element, executor
 * and purchasing service before a click can purchase anything. When custom gestures are enabled,
 * raw touches are ignored and taps arrive through the gesture listener, which calls performClick.
 * Otherwise the normal LinearLayout touch handling delivers the click.
 */
package com.bosch.kitchenexperience.droid.collectionview.paywall;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.Offer;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.purchasing.PurchasingService;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

public class OfferItemView extends LinearLayout implements HasOnGestureListener {

    private Offer _offer = null;

    private ContentElement<?> _element = null;

    private boolean _customGesturesEnabled = true;

    private BackgroundExecutor _executor = null;

    private PurchasingService _purchasingService = null;

    public OfferItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = MainApplication.getCurrentActivity();
                // The activity is read at click time. When the offer or element is missing, or the
                // activity is not a DpsActivity, only an error is logged and nothing is purchased.
                if (_offer != null && _element != null && activity instanceof DpsActivity) {
                    // Run the purchase on the background executor.
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The offer is read again when the task runs, so a later init call on
                            // a recycled view before that point would purchase the newer offer.
                            _purchasingService.purchase((DpsActivity) activity, _offer.id);
                        }
                    });

                } else {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Missing required data for purchase.");
                }
            }
        });
    }

    /**
     * Rebinds this view each time it is reused. The click listener reads these fields only when a
     * click happens, so a later call simply replaces the previous offer.
     */
    public void init(ContentElement<?> element, Offer offer, boolean customGesturesEnabled, BackgroundExecutor executor, PurchasingService purchasingService) {
        _element = element;
        _offer = offer;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
        _purchasingService = purchasingService;
    }

    /**
     * Accepts every down event and turns a single tap into performClick, which runs the click
     * listener set in the constructor.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return performClick();
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves touch handling to the gesture listener path; without this, a tap
        // could trigger the purchase click twice.
        if (_customGesturesEnabled) {
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }
}
