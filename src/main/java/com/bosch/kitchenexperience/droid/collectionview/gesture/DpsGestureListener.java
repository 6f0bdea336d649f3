/*
 * Sends one touch gesture at a time from the Android gesture and scale detectors to listeners
 * found on the views under the touch point. onDown rebuilds three lists (gesture, double-tap and
 * scale) from a hit test below _root. Later callbacks walk these lists innermost first, and the
 * first listener that returns true usually ends the walk. A scale that begins shrinks the gesture
 * list to the scaling listener and cancels the others. The per-gesture state is cleared on each
 * down and by reset; onUp only lowers the in-progress flag, so a down that arrives without an up
 * first cancels the old listeners.
 */
package com.bosch.kitchenexperience.droid.collectionview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener.ScrollDescriptor;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener.Vector2D;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Receives the gestures of the {@link DpsGestureDetector} and routes them to the views under the
 * touch. On down, the views under the root that are visible and hit by the touch are collected,
 * innermost first; those that accept the down take part in the rest of the gesture.
 * <p>
 * Scrolls are chained: every listener is asked with {@link OnGestureListener#canScroll} what it
 * can take of the requested delta; then, innermost first, each claiming listener scrolls by what
 * is still left of its claim ({@link OnGestureListener#doScroll}), and every listener decides with
 * {@link OnGestureListener#allowScroll} how much of the remainder passes on outward.
 * <p>
 * The external listener (the HUD) gets onDown and, when no view took the tap, onSingleTapConfirmed.
 */
@Singleton
public class DpsGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Null until setRoot is called; with no root, onDown finds no views and only the external
     * listener sees the gesture.
     */
    private View _root = null;
    private OnGestureListener _externalOnGestureListener = null;

    /**
     * The listeners of the current gesture that accepted its down, innermost first.
     */
    private final List<OnGestureListener> _activeListeners = new ArrayList<>();
    /**
     * Filled on down from the same hit views, innermost first; unlike _activeListeners, these
     * lists do not depend on the view accepting onDown.
     */
    private final List<GestureDetector.OnDoubleTapListener> _doubleTapListeners = new ArrayList<>();
    private final List<ScaleGestureDetector.OnScaleGestureListener> _scaleListeners = new ArrayList<>();
    /**
     * The scale listener that accepted onScaleBegin; null outside a scale.
     */
    private ScaleGestureDetector.OnScaleGestureListener _activeScaleListener = null;

    /**
     * Set when a view took the single tap, so the external listener does not also act on it.
     */
    private boolean _tapConsumed = false;

    /**
     * True from a down until its up.
     */
    private boolean _gestureInProgress = false;

    /**
     * Fractions of a pixel not yet handed on, so slow scrolls are not lost to rounding.
     */
    private float _scrollRemainderX = 0f;
    private float _scrollRemainderY = 0f;

    @Inject
    public DpsGestureListener() {
    }

    /**
     * Sets the view under which touched views are looked up (the activity's decor view).
     */
    public void setRoot(View root) {
        _root = root;
    }

    /**
     * Sets the listener that is told of every down and of single taps no view took.
     */
    public void setExternalOnGestureListener(OnGestureListener listener) {
        _externalOnGestureListener = listener;
    }

    /**
     * Forgets the current gesture, the root and the external listener.
     */
    public void reset() {
        _activeListeners.clear();
        _doubleTapListeners.clear();
        _scaleListeners.clear();
        _activeScaleListener = null;
        _tapConsumed = false;
        _gestureInProgress = false;
        _scrollRemainderX = 0f;
        _scrollRemainderY = 0f;
        _root = null;
        _externalOnGestureListener = null;
    }

    /* GestureDetector.OnGestureListener */

    @Override
    public boolean onDown(MotionEvent e) {
        // A down while a gesture is still active means that gesture was abandoned.
        if (_gestureInProgress) {
            // With no listener to keep, every listener of the unfinished gesture gets onCancel
            // before the lists are cleared.
            cancelListeners(_activeListeners, null);
        }
        _gestureInProgress = true;

        _activeListeners.clear();
        _doubleTapListeners.clear();
        _scaleListeners.clear();
        _activeScaleListener = null;
        _tapConsumed = false;
        _scrollRemainderX = 0f;
        _scrollRemainderY = 0f;

        List<View> hitViews = new ArrayList<>();
        if (_root != null) {
            // Passes the event's raw screen coordinates, not view-relative ones, to the hit test.
            collectHitViews(_root, e.getRawX(), e.getRawY(), hitViews);
        }

        boolean handled = false;
        for (View view : hitViews) {
            OnGestureListener listener = getOnGestureListener(view);
            // A view whose listener declines the down still takes part in double taps and scaling,
            // because those lists are filled either way.
            if (listener != null && listener.onDown(e)) {
                _activeListeners.add(listener);
                handled = true;
            }
            GestureDetector.OnDoubleTapListener doubleTapListener = getOnDoubleTapListener(view);
            if (doubleTapListener != null) {
                _doubleTapListeners.add(doubleTapListener);
            }
            ScaleGestureDetector.OnScaleGestureListener scaleListener = getOnScaleGestureListener(view);
            if (scaleListener != null) {
                _scaleListeners.add(scaleListener);
            }
        }
        DpsLog.v(DpsLogCategory.GESTURE, "onDown: %d views hit, %d listeners active", hitViews.size(), _activeListeners.size());

        OnGestureListener external = _externalOnGestureListener;
        if (external != null) {
            // The external listener is told of every down, even one a view already handled, and
            // its answer is ORed into the result.
            handled |= external.onDown(e);
        }
        return handled;
    }

    /**
     * Called by the detector when the pointer goes up; every active listener is told.
     */
    public boolean onUp(MotionEvent e) {
        boolean handled = false;
        // Iterates a copy, so a listener that changes _activeListeners during its callback (for
        // example through reset) does not break the loop with a ConcurrentModificationException.
        for (OnGestureListener listener : new ArrayList<>(_activeListeners)) {
            handled |= listener.onUp(e);
        }
        // The lists are kept until the next down; clearing only the flag tells that down not to
        // cancel these listeners.
        _gestureInProgress = false;
        return handled;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        for (OnGestureListener listener : new ArrayList<>(_activeListeners)) {
            listener.onShowPress(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        for (OnGestureListener listener : new ArrayList<>(_activeListeners)) {
            // The innermost listener that takes the tap wins, and _tapConsumed keeps the external
            // listener from getting onSingleTapConfirmed.
            if (listener.onSingleTapUp(e)) {
                _tapConsumed = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Deltas accumulate and only whole pixels are sent: three calls of 0.4 reach 0.4 and 0.8
        // with nothing sent, then 1.2, so 1 is sent and 0.2 is kept. The int cast truncates toward
        // zero, so -1.3 sends -1 and keeps -0.3.
        _scrollRemainderX += distanceX;
        _scrollRemainderY += distanceY;
        Vector2D requested = new Vector2D((int) _scrollRemainderX, (int) _scrollRemainderY);
        _scrollRemainderX -= requested.x;
        _scrollRemainderY -= requested.y;

        // A sub-pixel move sends nothing to the listeners and reports the scroll as unhandled.
        if (requested.x == 0 && requested.y == 0) {
            return false;
        }
        return routeScroll(requested);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        for (OnGestureListener listener : new ArrayList<>(_activeListeners)) {
            listener.onLongPress(e);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        for (OnGestureListener listener : new ArrayList<>(_activeListeners)) {
            if (listener.onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }
        }
        return false;
    }

    /* GestureDetector.OnDoubleTapListener */

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Views get the confirmed tap first, innermost first. The external listener sees it only
        // when no view took the tap, either here or in onSingleTapUp, and only when it also
        // implements OnDoubleTapListener.
        for (GestureDetector.OnDoubleTapListener listener : new ArrayList<>(_doubleTapListeners)) {
            if (listener.onSingleTapConfirmed(e)) {
                return true;
            }
        }
        OnGestureListener external = _externalOnGestureListener;
        if (!_tapConsumed && external instanceof GestureDetector.OnDoubleTapListener) {
            return ((GestureDetector.OnDoubleTapListener) external).onSingleTapConfirmed(e);
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : new ArrayList<>(_doubleTapListeners)) {
            if (listener.onDoubleTap(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : new ArrayList<>(_doubleTapListeners)) {
            if (listener.onDoubleTapEvent(e)) {
                return true;
            }
        }
        return false;
    }

    /* ScaleGestureDetector.OnScaleGestureListener */

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        _activeScaleListener = null;
        // The list is innermost first, so the innermost view that accepts the scale gets it.
        for (ScaleGestureDetector.OnScaleGestureListener listener : _scaleListeners) {
            if (listener.onScaleBegin(detector)) {
                _activeScaleListener = listener;
                break;
            }
        }
        if (_activeScaleListener == null) {
            return false;
        }
        // The views that do not scale lose the gesture.
        cancelListeners(_activeListeners, _activeScaleListener);
        _activeListeners.clear();
        // From here on, scrolls, taps, flings and the up go to the scaling listener alone, or to
        // no listener if it is not an OnGestureListener.
        if (_activeScaleListener instanceof OnGestureListener) {
            _activeListeners.add((OnGestureListener) _activeScaleListener);
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return _activeScaleListener != null && _activeScaleListener.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_activeScaleListener != null) {
            _activeScaleListener.onScaleEnd(detector);
            // _activeListeners still holds only the scaling listener after the scale ends, until
            // the next down.
            _activeScaleListener = null;
        }
    }

    /**
     * Hands the requested delta through the active listeners, innermost first.
     *
     * @return whether any listener scrolled
     */
    private boolean routeScroll(Vector2D requested) {
        // Works on a snapshot, so changes to _activeListeners during the callbacks do not affect
        // this pass.
        List<OnGestureListener> listeners = new ArrayList<>(_activeListeners);
        int count = listeners.size();

        // Each listener states what it could take of the whole request.
        ScrollDescriptor[] descriptors = new ScrollDescriptor[count];
        for (int i = 0; i < count; i++) {
            // Every claim is made against the full request before any listener scrolls; the clamp
            // below reconciles claims that overlap.
            descriptors[i] = listeners.get(i).canScroll(new Vector2D(requested));
        }

        boolean scrolled = false;
        Vector2D remaining = new Vector2D(requested);
        for (int i = 0; i < count; i++) {
            OnGestureListener listener = listeners.get(i);
            ScrollDescriptor descriptor = descriptors[i];
            if (descriptor != null) {
                // Inner listeners may already have taken part of this listener's claim.
                Vector2D allowed = new Vector2D(clampAxis(descriptor.consumed.x, remaining.x),
                        clampAxis(descriptor.consumed.y, remaining.y));
                // Example: the request is x 10, the inner listener claims 6 and the outer claims
                // 8. The inner one scrolls 6, leaving 4; if its allowScroll passes all 4 on, the
                // outer one scrolls clampAxis(8, 4) = 4 and nothing is left.
                listener.doScroll(allowed, new Vector2D(requested), descriptor);
                remaining.set(remaining.x - allowed.x, remaining.y - allowed.y);
                scrolled |= (allowed.x != 0 || allowed.y != 0);
            }
            // Called even for listeners without a claim; it sets what reaches the next outer
            // listener, and null stops the chain for this pass.
            Vector2D passed = listener.allowScroll(new Vector2D(remaining));
            if (passed == null) {
                remaining.set(0, 0);
            } else {
                remaining.set(passed.x, passed.y);
            }
        }
        return scrolled;
    }

    /**
     * The part of a claim on one axis that is still left: none if the remainder goes the other
     * way, else at most the remainder.
     */
    private static int clampAxis(int claimed, int remaining) {
        // Examples: a claim of 5 with 3 left gives 3; -5 with -3 left gives -3; 5 with -3 left
        // gives 0.
        if (claimed == 0 || remaining == 0 || (claimed > 0) != (remaining > 0)) {
            return 0;
        }
        return claimed > 0 ? Math.min(claimed, remaining) : Math.max(claimed, remaining);
    }

    /**
     * keep is an Object because the scale listener to spare need not be an OnGestureListener;
     * iterating a copy guards against onCancel changing the list.
     */
    private static void cancelListeners(List<OnGestureListener> listeners, Object keep) {
        for (OnGestureListener listener : new ArrayList<>(listeners)) {
            if (listener != keep) {
                listener.onCancel();
            }
        }
    }

    /**
     * Adds to hitViews the visible views under the point, innermost first. Among overlapping
     * siblings the topmost one that holds a gesture listener wins; ancestors always follow.
     */
    private static void collectHitViews(View view, float x, float y, List<View> hitViews) {
        // When a view fails either UiUtils test, its whole subtree is skipped.
        if (!UiUtils.childViewVisibilityTest(view) || !UiUtils.childViewHitTest(view, x, y)) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried from the last index down, so the child drawn on top comes first.
            // The first child whose subtree added a view ends the search, and siblings below it
            // under the same point get nothing.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                int sizeBefore = hitViews.size();
                collectHitViews(group.getChildAt(i), x, y, hitViews);
                if (hitViews.size() > sizeBefore) {
                    break;
                }
            }
        }
        // The view is appended after its descendants, so hitViews ends up innermost first; a view
        // with no listener is left out, but its children are not.
        if (isGestureTarget(view)) {
            hitViews.add(view);
        }
    }

    private static boolean isGestureTarget(View view) {
        return getOnGestureListener(view) != null || getOnDoubleTapListener(view) != null
                || getOnScaleGestureListener(view) != null;
    }

    private static OnGestureListener getOnGestureListener(View view) {
        // A HasOnGestureListener view is asked for its listener even if it implements
        // OnGestureListener itself, and the answer may be null.
        if (view instanceof HasOnGestureListener) {
            return ((HasOnGestureListener) view).getOnGestureListener();
        }
        return view instanceof OnGestureListener ? (OnGestureListener) view : null;
    }

    private static GestureDetector.OnDoubleTapListener getOnDoubleTapListener(View view) {
        if (view instanceof HasOnDoubleTapListener) {
            return ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
        }
        return view instanceof GestureDetector.OnDoubleTapListener ? (GestureDetector.OnDoubleTapListener) view : null;
    }

    private static ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener(View view) {
        if (view instanceof HasOnScaleGestureListener) {
            return ((HasOnScaleGestureListener) view).getOnScaleGestureListener();
        }
        return view instanceof ScaleGestureDetector.OnScaleGestureListener
                ? (ScaleGestureDetector.OnScaleGestureListener) view : null;
    }
}
