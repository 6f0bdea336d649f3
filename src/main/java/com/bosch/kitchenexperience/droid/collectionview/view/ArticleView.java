/*
 * Forwards gesture callbacks to the one ScrollView2D child, if there is one, and keeps that
 * reference current as children are added and removed. onDown decides for each gesture whether the
 * scroll view takes part, and stores that choice in _scrollViewReceivedOnDown. canScroll, onFling,
 * allowScroll, doScroll and onCancel forward to the scroll view only while that flag is set and
 * the reference is non-null. onUp forwards once and then clears the flag.
 */
package com.bosch.kitchenexperience.droid.collectionview.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.content.ScrollView2D;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.UiUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This extends EntityView to add support for scrolling.
 * Implements OnGestureListener to support passing scrolling callbacks to a scroll view child.
 */
public class ArticleView extends EntityView implements OnGestureListener {
    /**
     * Counts the ScrollView2D children that are currently attached. Only the child that brings the
     * count to 1 becomes _scrollView, and any count other than the expected value logs a warning.
     */
    private AtomicInteger _scrollViewCounter = new AtomicInteger(0); // used to check whether there are conflicts
    private ScrollView2D _scrollView = null;
    /**
     * Set by onDown and cleared by onUp. One gesture therefore goes wholly to the scroll view or
     * wholly stays here, even if the reference changes partway through.
     */
    private boolean _scrollViewReceivedOnDown = false;

    public ArticleView(Activity activity) {
        super(activity);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        if (child instanceof ScrollView2D) {
            // The first ScrollView2D raises the count to 1 and is stored. A second one raises it
            // to 2, so only the warning is logged and the first child stays the target.
            if (_scrollViewCounter.incrementAndGet() == 1) {
                _scrollView = (ScrollView2D) child;
            } else {
                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
            }
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        // Resets both values so that the next ScrollView2D added becomes the target again.
        _scrollView = null;
        _scrollViewCounter.set(0);
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);

        if (view instanceof ScrollView2D) {
            // Any ScrollView2D that is removed clears the reference, even if another is still
            // attached. Example: two added (count 2), one removed, count 1, so the warning is
            // logged and _scrollView is null.
            _scrollView = null;
            if (_scrollViewCounter.decrementAndGet() != 0) {
                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
            }
        }
    }

    @Override
    public boolean onUp(MotionEvent ev) {
        boolean retVal = false;
        if (_scrollViewReceivedOnDown) {
            // The flag is cleared before forwarding, so the next gesture starts without it even
            // when the scroll view is null.
            _scrollViewReceivedOnDown = false;
            if (_scrollView != null) {
                retVal = _scrollView.onUp(ev);
            }
        }
        return retVal;
    }
    @Override
    public boolean onDown(MotionEvent e) {
        // The gesture is routed to the scroll view only when childViewHitTest returns false for
        // the raw screen coordinates. Both branches return true.
        if (_scrollView != null && !UiUtils.childViewHitTest(_scrollView, e.getRawX(), e.getRawY())) {
            _scrollViewReceivedOnDown = true;
            _scrollView.onDown(e);
        } else {
            _scrollViewReceivedOnDown = false; // default is to handle scroll in self
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Taps are not handled here and are reported as not consumed.
        return false;
    }

    @Override
    public ScrollDescriptor canScroll(Vector2D scroll) {
        if (_scrollViewReceivedOnDown && _scrollView != null) {
            return _scrollView.canScroll(scroll);
        } else {
            // ArticleView direct scrolling is currently not supported
            return null;
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (_scrollViewReceivedOnDown && _scrollView != null) {
            return _scrollView.onFling(e1, e2, velocityX, velocityY);
        } else {
            // ArticleView direct scrolling is currently not supported
            return false;
        }
    }

    @Override
    public Vector2D allowScroll(Vector2D delta) {
        if (_scrollViewReceivedOnDown && _scrollView != null) {
            // Unlike canScroll and doScroll, which return null when not forwarding, this returns
            // the delta unchanged.
            return _scrollView.allowScroll(delta);
        } else {
            // ArticleView direct scrolling is currently not supported
            return delta;
        }
    }

    @Override
    public Vector2D doScroll(Vector2D delta, Vector2D distance, ScrollDescriptor scroll) {
        if (_scrollViewReceivedOnDown && _scrollView != null) {
            return _scrollView.doScroll(delta, distance, scroll);
        } else {
            // ArticleView direct scrolling is currently not supported
            return null;
        }
    }

    @Override
    public void onCancel() {
        // The flag is left as it is here. The next onDown or onUp resets it.
        if (_scrollViewReceivedOnDown && _scrollView != null){
            _scrollView.onCancel();
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Noop
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // Noop
    }
}
