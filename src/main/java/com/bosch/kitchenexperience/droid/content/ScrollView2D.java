/*
 * Scrolls and zooms one content view that holds every child, with all positions in scaled pixels.
 * The content's size is the chunk grid times the current scale, and the scroll range is that size
 * minus the viewport. Drags arrive through canScroll and doScroll. A fling either starts an
 * OverScroller fling or, while snapping, a short animation to a chunk edge, and computeScroll
 * steps that animation each frame. Every scale change goes through applyScale, which keeps the
 * focus point still and passes the new scale and visible part to scalable children. The gesture
 * detector is told when this view starts and stops moving.
 */
package com.bosch.kitchenexperience.droid.content;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.collectionview.gesture.DpsGestureDetector;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.UiUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ScrollerFactory;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

/**
 * A two-dimensional scroll container with pinch zoom. Its children live in one content view and
 * are laid out in unscaled content coordinates (their layout params' margins and sizes); the
 * content view places them multiplied by the current scale, so scroll positions are in scaled
 * pixels. The scrollable content is a grid of chunks (pages); with snapping on, a scroll ends on a
 * chunk boundary. Gestures reach it through the chained {@link OnGestureListener} calls of the
 * app's gesture routing.
 */
public class ScrollView2D extends ViewGroup implements OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener, IScalableContent
{
    public enum SnappingType
    {
        NONE, HORIZONTAL_ONLY, VERTICAL_ONLY
    }

    public enum ViewportRegion
    {
        LEFT, RIGHT, TOP, BOTTOM
    }

    public enum Direction
    {
        NONE, LEFT, RIGHT, UP, DOWN
    }

    /**
     * ELASTIC lets a fling run past the edge and spring back; NONE stops it at the edge.
     */
    public enum OverscrollType
    {
        NONE, ELASTIC
    }

    public interface ScrollListener
    {
        void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt);

        /**
         * Called when a scroll has come to rest, with the direction it moved in on each axis.
         */
        void onScrollEnd(Direction x, Direction y);
    }

    /**
     * Taps on the scroll view; returning true keeps the scroll view's own handling from running.
     */
    public interface ScrollView2DGestureListener
    {
        boolean onSingleTapConfirmed(MotionEvent e);

        boolean onDoubleTap(MotionEvent e);
    }

    /**
     * A scroll moved further than this part of a chunk goes on to the next chunk when snapping.
     */
    static final float SNAP_THRESHOLD = 0.1f;
    /**
     * Zoom range above the default scale when no limits were set.
     */
    private static final float DEFAULT_MAX_ZOOM = 4.0f;
    private static final float DOUBLE_TAP_ZOOM = 2.0f;
    private static final int SNAP_DURATION_MS = 300;
    private static final int ELASTIC_OVERSCROLL_PX = 60;

    @Inject ThreadUtils _threadUtils;
    @Inject DpsGestureDetector _gestureDetector;
    @Inject ScrollerFactory _scrollerFactory;

    private final ScaledContentView _contentView;
    /**
     * Iteration runs over a snapshot, so a listener added during a notification is not called in
     * it; addIfAbsent keeps each listener in the list once.
     */
    private final CopyOnWriteArrayList<ScrollListener> _scrollListeners = new CopyOnWriteArrayList<ScrollListener>();
    private final OverScroller _scroller;
    private ScrollView2DGestureListener _gestureListener = null;

    private SnappingType _snappingType = SnappingType.NONE;
    /**
     * Chunk sizes are in unscaled pixels and chunk counts may be fractional: 500 px chunks with
     * 2.5 chunks give content 1250 unscaled px wide.
     */
    private int _chunkWidth = 0;
    private float _horizontalChunks = 0;
    private int _chunkHeight = 0;
    private float _verticalChunks = 0;

    /**
     * applyScale keeps this within [_minScale, _maxScale] and above zero.
     */
    private float _scale = 1.0f;
    private float _defaultScale = 1.0f;
    private float _minScale = 1.0f;
    private float _maxScale = DEFAULT_MAX_ZOOM;
    /**
     * Once this is set, setScalingFactor treats its scale argument as the parent's scale and
     * rescales the limits instead of replacing them.
     */
    private boolean _scalingLimitsSet = false;
    /**
     * The last parent scale seen, so each call applies only the change since the previous one.
     */
    private float _parentScale = 1.0f;
    /**
     * Supplies the viewport size until the view has been laid out.
     */
    private final Rect _windowVisibleRect = new Rect();

    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;
    private boolean _scrollingEnabled = true;
    private boolean _horizontalNavigationEnabled = true;
    private OverscrollType _horizontalOverscrollType = OverscrollType.ELASTIC;
    private OverscrollType _verticalOverscrollType = OverscrollType.ELASTIC;

    // State of the gesture in progress.
    private boolean _scrolledInGesture = false;
    /**
     * Set when a fling takes over the gesture, so onUp and onCancel do not settle a second time.
     */
    private boolean _flingHandled = false;
    private boolean _scaling = false;
    /**
     * True while the scroller drives the scroll position, during a snap animation or a fling;
     * computeScroll acts only then.
     */
    private boolean _animating = false;
    /**
     * The scroll position where the gesture began or the last settle ended; snapping and the
     * onScrollEnd directions measure from it.
     */
    private int _gestureStartX = 0;
    private int _gestureStartY = 0;
    /**
     * A reused buffer for getLocationOnScreen, so scale events do not allocate.
     */
    private final int[] _locationOnScreen = new int[2];

    public ScrollView2D(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Injection has to come first, because the next line uses the injected scroller factory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _scroller = _scrollerFactory.createOverScroller(context);
        _contentView = new ScaledContentView(context);
        // super.addView places the content view directly under this view, since this class's own
        // addView sends children into the content view.
        super.addView(_contentView, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setWillNotDraw(false);
    }

    // ------------------------------------------------------------
    // CONFIGURATION
    // ------------------------------------------------------------

    public void addScrollListener(ScrollListener listener)
    {
        _scrollListeners.addIfAbsent(listener);
    }

    public void setGestureListener(ScrollView2DGestureListener listener)
    {
        _gestureListener = listener;
    }

    /**
     * Sets the scrollable extent as a grid of chunks, in unscaled content pixels: hChunks chunks of
     * chunkWidth across and vChunks of chunkHeight down (fractions allowed). With keepChunkInView
     * the chunk shown at the top left stays there when the chunk size changes; otherwise the scroll
     * position is only kept within the new extent.
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float horizontalChunks, int chunkHeight,
            float verticalChunks, boolean keepChunkInView)
    {
        // The current top-left chunks are read before the fields change, because getChunkIndex
        // uses the old chunk sizes and scale.
        final int leftChunk = getChunkIndex(ViewportRegion.LEFT);
        final int topChunk = getChunkIndex(ViewportRegion.TOP);
        // This counts as a change only when both old sizes were positive, so the first call never
        // moves the scroll.
        final boolean chunkSizeChanged = _chunkWidth > 0 && _chunkHeight > 0 && (chunkWidth != _chunkWidth || chunkHeight != _chunkHeight);

        _snappingType = snappingType;
        _chunkWidth = chunkWidth;
        _horizontalChunks = horizontalChunks;
        _chunkHeight = chunkHeight;
        _verticalChunks = verticalChunks;

        _contentView.requestLayout();
        if (keepChunkInView && chunkSizeChanged)
        {
            // Example: left chunk 3 with a new chunk width of 800 at scale 1.5 scrolls x to 3600.
            scrollTo(Math.round(leftChunk * _chunkWidth * _scale), Math.round(topChunk * _chunkHeight * _scale));
        }
        // The clamp uses the new extent at once, because the scroll range is computed from the
        // fields and not from layout.
        clampScroll();
    }

    public void setScalingEnabled(boolean enabled)
    {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(boolean enabled)
    {
        _doubletapEnabled = enabled;
    }

    public void setScrollingEnabled(boolean enabled)
    {
        _scrollingEnabled = enabled;
    }

    /**
     * With horizontal navigation off, the unzoomed content does not scroll sideways, so sideways
     * gestures are left to the views around it.
     */
    public void setHorizontalNavigationEnabled(boolean enabled)
    {
        _horizontalNavigationEnabled = enabled;
    }

    public void setHorizontalOverscrollType(OverscrollType type)
    {
        _horizontalOverscrollType = type;
    }

    public void setVerticalOverscrollType(OverscrollType type)
    {
        _verticalOverscrollType = type;
    }

    /**
     * Sets the zoom range and the default scale; with apply the content is shown at the default
     * scale at once.
     */
    public void setScalingLimits(float minScale, float maxScale, float defaultScale, boolean apply)
    {
        _scalingLimitsSet = true;
        _minScale = minScale;
        _maxScale = maxScale;
        _defaultScale = defaultScale;
        if (apply)
        {
            // Focus (0, 0) keeps the content point at the top-left corner fixed.
            applyScale(defaultScale, 0, 0, true);
        }
    }

    /**
     * Sets the default (anchor) scale and the current scale. windowVisibleRect is the area the view
     * shows, used until the view is laid out. With scaling limits set (in the content's units, as an
     * image pan's on a page), the scale is that of the scroll view this one lies in, which
     * multiplies the limits and the current scale as it does this view's size.
     */
    @Override
    public void setScalingFactor(float anchorScale, float scale, Rect windowVisibleRect, boolean scaleEnded)
    {
        // anchorScale is ignored here. Example: the parent scale goes from 1 to 2, giving factor
        // 2, so the limits double and a current scale of 1.5 becomes 3.
        if (_scalingLimitsSet)
        {
            final float factor = scale / _parentScale;
            _parentScale = scale;
            _minScale *= factor;
            _maxScale *= factor;
            _defaultScale *= factor;
            scale = _scale * factor;
        }
        else
        {
            // Without limits the anchor fixes the range: anchor 1.5 allows scales from 1.5 to 6.
            _defaultScale = anchorScale;
            _minScale = anchorScale;
            _maxScale = anchorScale * DEFAULT_MAX_ZOOM;
        }
        if (windowVisibleRect != null)
        {
            _windowVisibleRect.set(windowVisibleRect);
        }
        // applyScale clamps the result to the range just computed.
        applyScale(scale, 0, 0, scaleEnded);
    }

    /**
     * Its own scroll tells its children what part of them is visible.
     */
    @Override
    public void setViewportWhenScaled(Rect viewportWhenScaled, boolean animated)
    {
    }

    public void setScaleToDefault()
    {
        // Floats are compared exactly, so any difference at all re-applies the default.
        if (_scale != _defaultScale)
        {
            applyScale(_defaultScale, 0, 0, true);
        }
    }

    public ViewGroup getContentView()
    {
        return _contentView;
    }

    // ------------------------------------------------------------
    // CHILDREN: all go to the content view
    // ------------------------------------------------------------

    /**
     * A scalable child is told the current scale as it is added.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        // The content view converts params that are not MarginLayoutParams through its
        // generateLayoutParams.
        _contentView.addView(child, index, params);
        if (child instanceof IScalableContent)
        {
            final Rect viewport = new Rect();
            // The viewport comes from the current scroll; before layout the size falls back to the
            // params or the window rect.
            getChildViewport(child, viewport);
            ((IScalableContent) child).setScalingFactor(_defaultScale, _scale, viewport, true);
        }
    }

    @Override
    public void removeView(View view)
    {
        _contentView.removeView(view);
    }

    // ------------------------------------------------------------
    // POSITION
    // ------------------------------------------------------------

    /**
     * The chunk under the given edge of the viewport, clamped to the chunk grid.
     */
    public int getChunkIndex(ViewportRegion region)
    {
        final int index;
        final int lastIndex;
        switch (region)
        {
            case LEFT:
                // Example: with chunk width 500 at scale 1, a 500-wide viewport at x 1000 gives
                // chunk 2 for both LEFT and RIGHT. RIGHT uses the last visible pixel, 1499, not
                // 1500.
                index = chunkAt(getScrollX(), _chunkWidth);
                lastIndex = (int) Math.ceil(_horizontalChunks) - 1;
                break;
            case RIGHT:
                index = chunkAt(getScrollX() + Math.max(getViewportWidth() - 1, 0), _chunkWidth);
                lastIndex = (int) Math.ceil(_horizontalChunks) - 1;
                break;
            case TOP:
                index = chunkAt(getScrollY(), _chunkHeight);
                lastIndex = (int) Math.ceil(_verticalChunks) - 1;
                break;
            default:
                index = chunkAt(getScrollY() + Math.max(getViewportHeight() - 1, 0), _chunkHeight);
                lastIndex = (int) Math.ceil(_verticalChunks) - 1;
                break;
        }
        // With 2.5 chunks the last index is 2. With zero chunks it is -1, and the outer max turns
        // the result into 0.
        return Math.max(0, Math.min(index, lastIndex));
    }

    private int chunkAt(int scaledPosition, int chunkSize)
    {
        final float scaledChunk = chunkSize * _scale;
        // A zero chunk size, before dimensions are set, maps every position to chunk 0 instead of
        // dividing by zero.
        return scaledChunk <= 0 ? 0 : (int) Math.floor(scaledPosition / scaledChunk);
    }

    /**
     * Scrolls to a position in scaled pixels. Without force, nothing happens while the user is
     * scrolling or zooming.
     */
    public void scrollToScaledPosition(int x, int y, boolean animated, boolean force)
    {
        if (!force && (_scrolledInGesture || _scaling))
        {
            return;
        }

        // Each axis is clamped to [0, max] first, so a request out of range lands on the nearest
        // edge.
        final int targetX = clamp(x, getMaxScrollX());
        final int targetY = clamp(y, getMaxScrollY());
        if (animated)
        {
            startScrollAnimation(targetX, targetY);
        }
        else
        {
            // An immediate jump cancels any running scroller animation, so computeScroll will not
            // move the view afterwards.
            _scroller.forceFinished(true);
            _animating = false;
            scrollTo(targetX, targetY);
            updateChildViewports(false);
        }
    }

    /**
     * Jumps to the end of a running scroll animation.
     */
    public void finishAnimation()
    {
        if (_animating)
        {
            // Unlike forceFinished, abortAnimation moves the scroller to its final position. The
            // view then jumps there and settles, so listeners hear onScrollEnd at once.
            _scroller.abortAnimation();
            scrollTo(clamp(_scroller.getFinalX(), getMaxScrollX()), clamp(_scroller.getFinalY(), getMaxScrollY()));
            onScrollSettled();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // Listeners hear every position change, including each animation frame and each clamp.
        for (ScrollListener listener : _scrollListeners)
        {
            listener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    public void computeScroll()
    {
        // computeScroll runs on every draw; the flag limits it to motion driven by the scroller.
        if (_animating)
        {
            if (_scroller.computeScrollOffset())
            {
                // During an elastic fling the position may lie up to ELASTIC_OVERSCROLL_PX past an
                // edge while it springs back; it is not clamped here.
                scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
                updateChildViewports(true);
                postInvalidateOnAnimation();
            }
            else
            {
                // computeScrollOffset returns false once the scroller has finished, which ends the
                // motion.
                onScrollSettled();
            }
        }
    }

    private void startScrollAnimation(int targetX, int targetY)
    {
        _scroller.forceFinished(true);
        // The animation runs from the current position by the difference to the target, over
        // SNAP_DURATION_MS.
        _scroller.startScroll(getScrollX(), getScrollY(), targetX - getScrollX(), targetY - getScrollY(), SNAP_DURATION_MS);
        beginMotion();
        postInvalidateOnAnimation();
    }

    private void beginMotion()
    {
        // Registers with the detector only when motion starts, so restarting an animation mid-way
        // does not register the view again.
        if (!_animating)
        {
            _animating = true;
            _gestureDetector.addViewInMotion(this);
        }
    }

    /**
     * A scroll or its animation has come to rest: the content renders for the final viewport and
     * listeners hear which way it moved.
     */
    private void onScrollSettled()
    {
        _animating = false;
        _gestureDetector.removeViewInMotion(this);
        updateChildViewports(false);

        // Directions are measured from the start position: moving x from 0 to 800 reports RIGHT.
        // The start then moves here, so the next settle measures from this resting place.
        final int dx = getScrollX() - _gestureStartX;
        final int dy = getScrollY() - _gestureStartY;
        final Direction x = dx > 0 ? Direction.RIGHT : dx < 0 ? Direction.LEFT : Direction.NONE;
        final Direction y = dy > 0 ? Direction.DOWN : dy < 0 ? Direction.UP : Direction.NONE;
        _gestureStartX = getScrollX();
        _gestureStartY = getScrollY();

        for (ScrollListener listener : _scrollListeners)
        {
            listener.onScrollEnd(x, y);
        }
    }

    // ------------------------------------------------------------
    // GESTURES
    // ------------------------------------------------------------

    @Override
    public boolean onDown(MotionEvent ev)
    {
        _scrolledInGesture = false;
        _flingHandled = false;
        if (_animating)
        {
            // Touching stops a running animation where it is.
            _scroller.forceFinished(true);
            _animating = false;
            _gestureDetector.removeViewInMotion(this);
        }
        // Scroll and snap distances for this gesture are measured from here.
        _gestureStartX = getScrollX();
        _gestureStartY = getScrollY();
        return true;
    }

    @Override
    public boolean onUp(MotionEvent ev)
    {
        final boolean scrolled = _scrolledInGesture;
        _scrolledInGesture = false;
        // A gesture that never scrolled returns false, leaving the touch to others; after a fling,
        // settling has already happened.
        if (!scrolled || _flingHandled)
        {
            return scrolled;
        }

        // A drag released without a fling settles with no direction, so snapping depends only on
        // how far it moved.
        settle(0, 0);
        return true;
    }

    @Override
    public void onCancel()
    {
        // A cancelled drag settles like a released one, so snapping still lands on a chunk edge.
        if (_scrolledInGesture && !_flingHandled)
        {
            settle(0, 0);
        }
        _scrolledInGesture = false;
    }

    @Override
    public ScrollDescriptor canScroll(Vector2D delta)
    {
        // While disabled or scaling, null reports that this view takes no part of the drag.
        if (!_scrollingEnabled || _scaling)
        {
            return null;
        }

        final ScrollDescriptor descriptor = new ScrollDescriptor();
        descriptor.delta.set(delta.x, delta.y);
        // consumed is the part of the delta this view can take before it reaches an edge; null is
        // returned when that part is zero.
        descriptor.consumed.set(scrollableDeltaX(delta.x), scrollableDeltaY(delta.y));

        return descriptor.consumed.equals(0, 0) ? null : descriptor;
    }

    @Override
    public Vector2D allowScroll(Vector2D scroll)
    {
        return scroll;
    }

    @Override
    public Vector2D doScroll(Vector2D allowed, Vector2D originalRequested, ScrollDescriptor description)
    {
        if (!_scrollingEnabled || allowed == null)
        {
            return null;
        }

        // Recomputed from the current position, since the allowed delta may differ from the one
        // checked in canScroll.
        final Vector2D scrolled = new Vector2D(scrollableDeltaX(allowed.x), scrollableDeltaY(allowed.y));
        if (!scrolled.equals(0, 0))
        {
            if (!_scrolledInGesture)
            {
                _scrolledInGesture = true;
                // The first movement of the gesture registers the view as in motion.
                _gestureDetector.addViewInMotion(this);
            }
            scrollBy(scrolled.x, scrolled.y);
            updateChildViewports(true);
        }
        return scrolled;
    }

    @Override
    public boolean onFling(MotionEvent ev1, MotionEvent ev2, float xVelocity, float yVelocity)
    {
        // A fling counts here only if this view scrolled during the gesture.
        if (!_scrolledInGesture || !_scrollingEnabled)
        {
            return false;
        }
        _flingHandled = true;
        // _flingHandled now makes onUp and onCancel skip their own settle.
        _scrolledInGesture = false;

        if (isSnapping())
        {
            // The finger's velocity is opposite to the scroll: moving left shows the next chunk.
            settle(-Math.signum(xVelocity), -Math.signum(yVelocity));
        }
        else
        {
            _scroller.forceFinished(true);
            // Velocity is negated because content scrolls opposite to the finger. The fling is
            // bounded by 0 and the max scroll on each axis, with 60 px of elastic overscroll where
            // enabled.
            _scroller.fling(getScrollX(), getScrollY(), -Math.round(xVelocity), -Math.round(yVelocity),
                    0, getMaxScrollX(), 0, getMaxScrollY(),
                    _horizontalOverscrollType == OverscrollType.ELASTIC ? ELASTIC_OVERSCROLL_PX : 0,
                    _verticalOverscrollType == OverscrollType.ELASTIC ? ELASTIC_OVERSCROLL_PX : 0);
            beginMotion();
            postInvalidateOnAnimation();
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent ev)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent ev)
    {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        // With no listener a tap is not consumed.
        return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
    }

    /**
     * Zooms in around the tap, or back to the default scale when already zoomed.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        if (_gestureListener != null && _gestureListener.onDoubleTap(e))
        {
            return true;
        }
        if (!_doubletapEnabled || !_scalingEnabled)
        {
            return false;
        }

        // The raw screen coordinates minus the view's screen position give the tap in view
        // coordinates, which applyScale uses as its focus.
        getLocationOnScreen(_locationOnScreen);
        final float focusX = e.getRawX() - _locationOnScreen[0];
        final float focusY = e.getRawY() - _locationOnScreen[1];
        // Example with default 1 and max 4: a tap at scale 1 zooms to 2, and a tap at 2.5 returns
        // to 1; with max 1.5 the zoom goes only to 1.5.
        final float target = _scale > _defaultScale ? _defaultScale : Math.min(_defaultScale * DOUBLE_TAP_ZOOM, _maxScale);
        applyScale(target, focusX, focusY, true);
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        if (!_scalingEnabled)
        {
            return false;
        }
        // _scaling also makes canScroll refuse drags and makes scrollToScaledPosition without
        // force do nothing.
        _scaling = true;
        _gestureDetector.addViewInMotion(this);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        if (!_scaling)
        {
            return false;
        }
        getLocationOnScreen(_locationOnScreen);
        // getScaleFactor is relative to the previous event, so multiplying by it accumulates the
        // pinch; false marks the scale as still in progress.
        applyScale(_scale * detector.getScaleFactor(), detector.getFocusX() - _locationOnScreen[0],
                detector.getFocusY() - _locationOnScreen[1], false);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        if (_scaling)
        {
            _scaling = false;
            _gestureDetector.removeViewInMotion(this);
            getLocationOnScreen(_locationOnScreen);
            // Repeats the current scale with scaleEnded true, so children get the end-of-scale
            // call even though the scale does not change.
            applyScale(_scale, detector.getFocusX() - _locationOnScreen[0], detector.getFocusY() - _locationOnScreen[1], true);
        }
    }

    // ------------------------------------------------------------
    // SCROLL AND SCALE MECHANICS
    // ------------------------------------------------------------

    /**
     * Snapping applies along the snapping axis while the content is not zoomed in.
     */
    private boolean isSnapping()
    {
        // When zoomed past the default scale, scrolling is free on both axes.
        return _snappingType != SnappingType.NONE && _scale <= _defaultScale;
    }

    /**
     * Ends a scroll: with snapping, on the chunk the scroll moved towards (or, with a fling
     * direction, the next chunk that way); otherwise where it is.
     */
    private void settle(float flingDirectionX, float flingDirectionY)
    {
        if (!isSnapping())
        {
            onScrollSettled();
            return;
        }

        int targetX = getScrollX();
        int targetY = getScrollY();
        if (_snappingType == SnappingType.HORIZONTAL_ONLY)
        {
            // Only the snapping axis is snapped; the other axis keeps its position.
            targetX = snapTarget(getScrollX(), _gestureStartX, _chunkWidth * _scale, _horizontalChunks, flingDirectionX, getMaxScrollX());
        }
        else
        {
            targetY = snapTarget(getScrollY(), _gestureStartY, _chunkHeight * _scale, _verticalChunks, flingDirectionY, getMaxScrollY());
        }

        // Already on target: settles at once, without an animation.
        if (targetX == getScrollX() && targetY == getScrollY())
        {
            onScrollSettled();
        }
        else
        {
            startScrollAnimation(targetX, targetY);
        }
    }

    private static int snapTarget(int position, int startPosition, float scaledChunk, float chunkCount, float flingDirection, int maxScroll)
    {
        if (scaledChunk <= 0)
        {
            return position;
        }

        // Rounding picks the chunk nearest the start, in case the gesture began between edges.
        // Example with 1000 px chunks: start 2000 gives chunk 2; 2150 moves 0.15 and goes to 3000;
        // 2050 moves 0.05 and stays at 2000; fling direction -1 gives 1000 whatever the distance.
        final int startChunk = Math.round(startPosition / scaledChunk);
        final float moved = (position - startPosition) / scaledChunk;
        int targetChunk = startChunk;
        if (flingDirection != 0)
        {
            targetChunk = startChunk + (int) flingDirection;
        }
        else if (moved > SNAP_THRESHOLD)
        {
            targetChunk = startChunk + 1;
        }
        else if (moved < -SNAP_THRESHOLD)
        {
            targetChunk = startChunk - 1;
        }

        // A fractional count rounds up, so 2.5 chunks give last index 2. The final clamp makes a
        // partial last chunk end at the content edge: chunk 2 at 2000 becomes 1500 when the max
        // scroll is 1500.
        final int lastChunk = Math.max((int) Math.ceil(chunkCount) - 1, 0);
        targetChunk = Math.max(0, Math.min(targetChunk, lastChunk));
        return clamp(Math.round(targetChunk * scaledChunk), maxScroll);
    }

    private int scrollableDeltaX(int delta)
    {
        // With horizontal navigation off and no zoom, the view takes none of a sideways drag.
        if (!_horizontalNavigationEnabled && _scale <= _defaultScale)
        {
            return 0;
        }
        // Snapping on the other axis locks this one until the content is zoomed.
        if (_snappingType == SnappingType.VERTICAL_ONLY && isSnapping())
        {
            return 0;
        }
        // Example: at x 900 with max 1000, a delta of 300 consumes 100.
        return clamp(getScrollX() + delta, getMaxScrollX()) - getScrollX();
    }

    private int scrollableDeltaY(int delta)
    {
        if (_snappingType == SnappingType.HORIZONTAL_ONLY && isSnapping())
        {
            return 0;
        }
        return clamp(getScrollY() + delta, getMaxScrollY()) - getScrollY();
    }

    /**
     * Changes the scale keeping the content point under (focusX, focusY) of the view in place, and
     * tells the scalable children.
     */
    private void applyScale(float scale, float focusX, float focusY, boolean scaleEnded)
    {
        // A non-positive result is logged and dropped, leaving the scale unchanged.
        final float newScale = Math.max(_minScale, Math.min(scale, _maxScale));
        if (newScale <= 0)
        {
            DpsLog.w(DpsLogCategory.SCROLL_VIEW, "ScrollView2D ignoring scale %f", newScale);
            return;
        }

        final float oldScale = _scale;
        _scale = newScale;
        if (oldScale != newScale)
        {
            // Converts the focus to unscaled content coordinates, then scrolls so that point is
            // back under the focus. Example: scroll 0, focus 100, scale 1 to 2 gives content x 100
            // and new scroll 100.
            final float contentX = (getScrollX() + focusX) / oldScale;
            final float contentY = (getScrollY() + focusY) / oldScale;
            // Children are laid out at the new scale later, but the scroll range is computed from
            // the fields, so the scrollTo and clamp below already use the new extent.
            _contentView.requestLayout();
            scrollTo(Math.round(contentX * newScale - focusX), Math.round(contentY * newScale - focusY));
        }
        // The clamp runs even when the scale is unchanged. Near an edge, zooming out can move the
        // focus point when the clamp pulls the scroll back.
        clampScroll();

        final Rect viewport = new Rect();
        for (int i = 0; i < _contentView.getChildCount(); i++)
        {
            final View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent)
            {
                getChildViewport(child, viewport);
                ((IScalableContent) child).setScalingFactor(_defaultScale, _scale, viewport, scaleEnded);
            }
        }
    }

    /**
     * Tells zoomed scalable children which part of them is visible, so they render just that part.
     */
    private void updateChildViewports(boolean inMotion)
    {
        // At the default scale no viewport updates are sent; the floats are compared exactly.
        if (_scale == _defaultScale)
        {
            return;
        }

        final Rect viewport = new Rect();
        for (int i = 0; i < _contentView.getChildCount(); i++)
        {
            final View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent)
            {
                getChildViewport(child, viewport);
                ((IScalableContent) child).setViewportWhenScaled(viewport, inMotion);
            }
        }
    }

    /**
     * The visible part of the child in its own scaled coordinates; empty when it is out of view.
     */
    private void getChildViewport(View child, Rect outViewport)
    {
        final Rect childBounds = _contentView.getScaledChildBounds(child);
        final Rect visible = new Rect(getScrollX(), getScrollY(), getScrollX() + getViewportWidth(), getScrollY() + getViewportHeight());
        // The visible rect is in scaled content coordinates; UiUtils converts it into the child's
        // own coordinates.
        UiUtils.setChildViewportRectRelativeToParentViewportRect(childBounds, visible, outViewport);
    }

    private void clampScroll()
    {
        final int x = clamp(getScrollX(), getMaxScrollX());
        final int y = clamp(getScrollY(), getMaxScrollY());
        if (x != getScrollX() || y != getScrollY())
        {
            scrollTo(x, y);
        }
    }

    private static int clamp(int position, int max)
    {
        return Math.max(0, Math.min(position, max));
    }

    private int getScaledContentWidth()
    {
        // Example: 500 × 2.5 × 1.5 = 1875.
        return Math.round(_chunkWidth * _horizontalChunks * _scale);
    }

    private int getScaledContentHeight()
    {
        return Math.round(_chunkHeight * _verticalChunks * _scale);
    }

    /**
     * The view's size; before layout, the size its layout params ask for, else the window area.
     */
    private int getViewportWidth()
    {
        if (getWidth() > 0)
        {
            return getWidth();
        }
        final ViewGroup.LayoutParams params = getLayoutParams();
        // Before layout this uses an explicit size from the params, or else the window rect from
        // setScalingFactor.
        return params != null && params.width > 0 ? params.width : _windowVisibleRect.width();
    }

    private int getViewportHeight()
    {
        if (getHeight() > 0)
        {
            return getHeight();
        }
        final ViewGroup.LayoutParams params = getLayoutParams();
        return params != null && params.height > 0 ? params.height : _windowVisibleRect.height();
    }

    /**
     * Before the view has a size, a position anywhere in the content is kept; onLayout clamps it.
     */
    private int getMaxScrollX()
    {
        // Example: content 1875 with viewport 1000 gives 875; content smaller than the viewport
        // gives 0.
        return Math.max(0, getScaledContentWidth() - getViewportWidth());
    }

    private int getMaxScrollY()
    {
        return Math.max(0, getScaledContentHeight() - getViewportHeight());
    }

    // ------------------------------------------------------------
    // LAYOUT
    // ------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // UNSPECIFIED takes the scaled content size; EXACTLY and AT_MOST both take the given size.
        final int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? getScaledContentWidth() : MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? getScaledContentHeight() : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The content view is always measured to the full scaled content, which is larger than
        // this view when zoomed.
        _contentView.measure(MeasureSpec.makeMeasureSpec(getScaledContentWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getScaledContentHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The content view sits at (0, 0); scrolling this view moves it.
        _contentView.layout(0, 0, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
        // Clamping again here, once the real size is known, pulls back positions kept before
        // layout.
        clampScroll();
    }

    @Override
    protected int computeHorizontalScrollRange()
    {
        // Scroll bars see the range in scaled pixels.
        return getScaledContentWidth();
    }

    @Override
    protected int computeVerticalScrollRange()
    {
        return getScaledContentHeight();
    }

    /**
     * Lays its children out at their layout params' margins and sizes times the scroll view's
     * scale; MATCH_PARENT fills the whole content.
     */
    private final class ScaledContentView extends ViewGroup
    {
        ScaledContentView(Context context)
        {
            super(context);
        }

        /**
         * Example: margins (100, 50) with width 200 at scale 2 give left 200, top 100 and right
         * 600. Params without margins start at 0, and a negative width or height takes the whole
         * scaled content size.
         */
        Rect getScaledChildBounds(View child)
        {
            final Rect bounds = new Rect();
            final ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof MarginLayoutParams)
            {
                bounds.left = Math.round(((MarginLayoutParams) params).leftMargin * _scale);
                bounds.top = Math.round(((MarginLayoutParams) params).topMargin * _scale);
            }
            bounds.right = bounds.left + scaledSize(params == null ? ViewGroup.LayoutParams.MATCH_PARENT : params.width, getScaledContentWidth());
            bounds.bottom = bounds.top + scaledSize(params == null ? ViewGroup.LayoutParams.MATCH_PARENT : params.height, getScaledContentHeight());
            return bounds;
        }

        private int scaledSize(int size, int parentSize)
        {
            // Any negative size, MATCH_PARENT or WRAP_CONTENT, takes the parent size, which is
            // already scaled.
            return size >= 0 ? Math.round(size * _scale) : parentSize;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Takes the exact size ScrollView2D.onMeasure gave it.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            for (int i = 0; i < getChildCount(); i++)
            {
                final View child = getChildAt(i);
                if (child.getVisibility() != GONE)
                {
                    final Rect bounds = getScaledChildBounds(child);
                    // Children are measured EXACTLY to their scaled bounds, so their own size
                    // requests do not apply.
                    child.measure(MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY));
                }
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            for (int i = 0; i < getChildCount(); i++)
            {
                final View child = getChildAt(i);
                if (child.getVisibility() != GONE)
                {
                    final Rect bounds = getScaledChildBounds(child);
                    child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
                }
            }
        }

        @Override
        protected boolean checkLayoutParams(ViewGroup.LayoutParams params)
        {
            return params instanceof MarginLayoutParams;
        }

        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams()
        {
            // A child added without params fills the whole content.
            return new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
        {
            return new MarginLayoutParams(getContext(), attrs);
        }

        @Override
        protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params)
        {
            // Margins are copied when present; plain params get zero margins and keep their width
            // and height.
            return params instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) params) : new MarginLayoutParams(params);
        }
    }
}
