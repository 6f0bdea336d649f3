/*
 * Displays one article asset as a view whose pixels come from a renderer, and loads or frees those
 * pixels as lifecycle callbacks move the view between the IN_VIEW, NEAR, FAR, EXIT_FAR and OUTSIDE
 * states. Loads begin in loadContent, either synchronously on the main thread or through a
 * listenable future, and every result comes back to postBitmap on the main thread. postBitmap
 * stores it as the posted bitmap, and onDraw later takes it over as the canvas bitmap. For
 * renderers with a scalable viewport, zoom and pan calls re-render only the visible region,
 * delayed through one shared runnable while the view moves.
 */
package com.bosch.kitchenexperience.droid.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.articlemodel.Asset;
import com.bosch.kitchenexperience.droid.articlemodel.PdfAsset;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.controller.WindowLocation;
import com.bosch.kitchenexperience.droid.content.delegates.ContentLifecycleDelegate;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.image.RefCountedBitmap;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.BitmapUtils;
import com.bosch.kitchenexperience.droid.utils.UiUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.CalledFromWrongThreadException;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/**
 * View used to render assets within a ArticleView.
 */

@SuppressWarnings({"unused"})
public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {
    protected final CollectionContext _context;
    protected final Asset _asset;
    protected final AbstractRenderer _renderer;
    protected final LoadPriority.ContentType _contentType;
    protected final Rect _currentViewport = new Rect();
    // Byte estimate for one full bitmap, fixed at construction; getMemoryEstimate reports it or
    // zero depending on state and content type.
    private final int _memoryEstimate;
    // Pending background render; non-null means a render is in flight, and loadContent will not
    // start another until it is cleared.
    private ListenableFuture<RefCountedBitmap> _future = null;
    // Bitmap delivered by postBitmap but not yet drawn; onDraw moves it into _canvasBitmap, so at
    // most one reference is held in each field.
    protected RefCountedBitmap _postedBitmap = null;
    protected RefCountedBitmap _canvasBitmap = null;
    // Current scale times the adjuster; compared against _anchorScalingFactor to decide whether a
    // scalable renderer needs a viewport render.
    protected float _scalingFactor = 1f;
    protected float _scalingFactorAdjuster = 1f;
    protected float _anchorScalingFactor = 1f;
    // True between scale gestures' start and end, so that setViewportWhenScaled stops rendering
    // while the user is zooming.
    private boolean _scaleActive = false;
    // Set once a bitmap has been accepted and cleared before each new request, so loadContent does
    // not render the same content twice.
    protected boolean _isBitmapRendered = false;
    protected final Rect _canvasBitmapRect = new Rect();
    // Whether the asset should currently hold a bitmap; postBitmap releases late results when this
    // is false.
    private boolean _shouldRenderAsset = false;
    // False while _loadAndUnloadRunnable is posted but has not run, which lets delayed posts be
    // coalesced into one.
    private boolean _loadRunnableCompleted = true;
    @Inject ThreadUtils _threadUtils;
    protected final ContentLifecycleDelegate _lifecycleDelegate;
    @Inject MemoryManager _memoryManager;
    @Inject BitmapUtils _bitmapUtils;

    // Chooses whether loadContent renders synchronously on the main thread or asynchronously
    // through the renderer's future.
    public enum ThreadPreference {
        MAIN, BACKGROUND
    }

    public AssetView(CollectionContext context, Asset asset, AbstractRenderer renderer, LoadPriority.ContentType contentType, float anchorScale, float scalingFactorAdjuster, SignalFactory signalFactory) {
        super(context.getActivity());

        // Injection must come first because the memory estimate below already uses _bitmapUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (renderer == null) {
            throw new IllegalArgumentException("Renderer is null");
        } else if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        } else if (asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }

        _context = context;
        _asset = asset;
        _renderer = renderer;
        _contentType = contentType;
        _scalingFactorAdjuster = scalingFactorAdjuster;

        // Only PDF assets are estimated at the anchor scale; for example a 1000x500 PdfAsset with
        // anchorScale 2 and adjuster 1 is estimated at 2000x1000 ARGB_8888 pixels, while other
        // assets use their own size.
        final float scalingFactor = _asset instanceof PdfAsset ? anchorScale * _scalingFactorAdjuster : 1f;
        _memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(_asset.size.width * scalingFactor), Math.round(_asset.size.height * scalingFactor), Bitmap.Config.ARGB_8888);

        // Each state callback first removes any pending delayed load or unload and marks it
        // completed, so a stale queued runnable cannot undo the decision made here.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onNear(int subPriority, final WindowLocation location) {
                super.onNear(subPriority, location);

                // Raises the renderer's queue priority for the NEAR state with the given
                // sub-priority before requesting the background load.
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.NEAR, subPriority));
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onInView() {
                super.onInView();

                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.IN_VIEW, 0));
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onFar(int subPriority, final WindowLocation location) {
                super.onFar(subPriority, location);
                // Background tiles and overlays stay loaded while FAR, matching getMemoryEstimate;
                // all other content types are released as soon as they leave NEAR.
                switch(contentType) {
                    case TILE_BACKGROUND:
                    case OVERLAY_BACKGROUND:
                        _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.FAR, subPriority));
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _loadRunnableCompleted = true;
                        _shouldRenderAsset = true;
                        loadContent(ThreadPreference.BACKGROUND);
                        break;

                    default:
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _loadRunnableCompleted = true;
                        _shouldRenderAsset = false;
                        unloadInternal();
                        break;
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = false;
                unloadInternal();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = false;
                unloadInternal();
            }
        };

        // The view starts blocked from visibility; the block is lifted only when setReadyState
        // reaches FULL.
        _lifecycleDelegate.addVisibilityBlocker(this);
    }


    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }


    @Override
    public void onImmediateScreenEnter() {
        // Background content is rendered synchronously when it enters the screen so it shows at
        // once; viewport content keeps waiting for its lifecycle callbacks.
        switch (_contentType) {
            case OVERLAY_BACKGROUND:
            case TILE_BACKGROUND: // render synchronously on the main thread
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.MAIN);
                break;
            case OVERLAY_VIEWPORT:
            case TILE_VIEWPORT:
            default:
                // nothing
        }
    }

    @Override
    public void onImmediateScreenExit() {
        // nothing
    }


    // Schedules _loadAndUnloadRunnable on the UI thread. An immediate post cancels any in-flight
    // future and always posts. A delayed post waits 500 ms and is skipped while a previous post
    // has not run yet, so rapid viewport changes collapse into one render.
    private synchronized void postLoadContent(boolean postImmediate) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must call on main thread. Variables not protected");
        }
        if (postImmediate) {
            _isBitmapRendered = false;
            _loadRunnableCompleted = false;
            if (_future != null) {
                _future.cancel(true);
            }
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0L, true);
        } else if (_loadRunnableCompleted) {
            _loadRunnableCompleted = false;
            _isBitmapRendered = false;
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500L, true);
        }
    }

    // Shared by delayed loads and unloads; when it runs it loads or clears according to the latest
    // _shouldRenderAsset, and the finally block re-enables delayed posts even if loading throws.
    private final Runnable _loadAndUnloadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (_shouldRenderAsset) {
                    loadContent(ThreadPreference.BACKGROUND);
                }
                else {
                    cancelAndReset();
                }
            }
            finally {
                _loadRunnableCompleted = true;
            }
        }
    };

    // Starts a render when one is needed, must be called on the main thread, and reports every
    // result through postBitmap.
    private synchronized void loadContent(final ThreadPreference thread) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }
        // A render is needed only when nothing is rendered yet and either the renderer draws the
        // whole asset, or it is viewport-scalable, zoomed away from the anchor scale and IN_VIEW.
        // At the anchor scale a scalable renderer is not asked for a viewport bitmap.
        if (!_isBitmapRendered && (!_renderer.isViewportScalable() || (_scalingFactor != _anchorScalingFactor && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW))) {
            if (thread == ThreadPreference.MAIN) {
                DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent render()", SystemClock.uptimeMillis(), hashCode());
                // A synchronous render supersedes any background one, so the future is cancelled
                // first.
                if (_future != null) {
                    _future.cancel(true);
                }

                try {
                    DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Rendering on ui thread: %s : %d : %s  : %s", getClass().getSimpleName(), hashCode(), _contentType, _asset.uri);
                    RefCountedBitmap bitmap = _renderer.render();

                    postBitmap(bitmap);
                }
                catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Interrupted while synchronously displaying poster!");
                    cancelAndReset();
                }
                catch (ExecutionException e) {
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Exception thrown while synchronously displaying poster!");
                    cancelAndReset();
                }
                catch (OutOfMemoryError e) {
                    // Out-of-memory is caught so the view resets and the memory manager is told
                    // which asset and state failed, rather than the error escaping the UI thread.
                    DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                    cancelAndReset();
                    _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                }
            }
            else if (_future == null && _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.OUTSIDE) {
                DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent renderAsync() %s", SystemClock.uptimeMillis(), hashCode(), _asset.uri);
                _future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
                    @Override
                    public void onFailure(Throwable t) {
                        // Cancellations are expected when this view cancels its own future, so
                        // they are not logged; the other failures are.
                        if (t instanceof OutOfMemoryError) {
                            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                            _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                        }
                        else if (!(t instanceof CancellationException)) {
                            DpsLog.w(DpsLogCategory.ARTICLE_VIEW, t, "Failed to render Asset, lifecycle state: %s, Asset: %s", _lifecycleDelegate.getLifecycleState(), _asset.uri);
                        }
                        // The future is cleared under the view's lock so that the next loadContent
                        // can start a new render.
                        synchronized (AssetView.this) {
                            _future = null;
                        }
                    }

                    @Override
                    public void onSuccess(final RefCountedBitmap bitmap) {
                        // The callback may run on a worker thread, and postBitmap requires the
                        // main thread, so the result is re-posted there when needed.
                        if (_threadUtils.isMainThread()) {
                            postBitmap(bitmap);
                        }
                        else {
                            _threadUtils.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    postBitmap(bitmap);
                                }
                            }, 0L, false);
                        }
                    }
                });
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }


    // Always returns false, so this view never accepts a different layer type.
    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState state) {
        // IN_VIEW always counts the full estimate. NEAR counts it except for viewport content, FAR
        // counts it only for background content, and EXIT_FAR and OUTSIDE count nothing. This
        // mirrors which states keep a bitmap loaded in the delegate callbacks.
        switch (state) {
            case IN_VIEW:
                return _memoryEstimate;

            case NEAR:
                switch (_contentType) {
                    case OVERLAY_VIEWPORT:
                    case TILE_VIEWPORT:
                        return 0;
                    default:
                        return _memoryEstimate;
                }

            case FAR:
                switch (_contentType) {
                    case TILE_BACKGROUND:
                    case OVERLAY_BACKGROUND:
                        return _memoryEstimate;
                    default:
                        return 0;
                }

            case EXIT_FAR:
            case OUTSIDE:
                return 0;

            default:
                throw new IllegalArgumentException("Unhandled state: " + state);
        }
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean onScaleEnd) {
        // Both factors are scaled by the adjuster; for example anchor 1 and current 2 with
        // adjuster 1.5 become 1.5 and 3.
        currentScalingFactor *= _scalingFactorAdjuster;
        _anchorScalingFactor = anchorScalingFactor * _scalingFactorAdjuster;
        _scaleActive = !onScaleEnd;
        if (_renderer.isViewportScalable()) {
            // Only checked for scalable renderers, since only they use the current factor.
            if (currentScalingFactor <= 0) {
                throw new IllegalArgumentException("Scaling factor must be greater than 0");
            }
            if (currentScalingFactor != _scalingFactor) {
                // set updated scaling factor
                _scalingFactor = currentScalingFactor;

                // scaling factor changed - update the renderer's scaling factor
                _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
            }
            if (!_currentViewport.equals(viewport)) {
                // set updated viewport
                if (viewport != null) {
                    _currentViewport.set(viewport);
                }
                else {
                    _currentViewport.setEmpty();
                }

                // Set viewport on renderer; at this point the future may not be complete
                _renderer.setViewport(viewport);
            }

            // Check if scaling is complete
            if (onScaleEnd) {
                // Cancel future to make sure it restarts for the new viewport when we call loadContent
                cancelAndReset();

                if (_scalingFactor == _anchorScalingFactor) {
                    // Propagate delayed visibility if _scalingFactor equals _anchorScalingFactor
                    _lifecycleDelegate.addVisibilityBlocker(this);
                }
                else if (isRelativeRectInViewBounds(viewport) && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    postLoadContent(true);
                }
            }
        }
        else {
            // set updated scaling factor
            _scalingFactor = currentScalingFactor;

            // viewport is not being used - but update the renderer scaling factor
            _renderer.setScalingFactor(_anchorScalingFactor, _anchorScalingFactor);
        }
    }

    @Override
    public synchronized void setViewportWhenScaled(Rect viewport, boolean viewInMotion) {
        if (_renderer.isViewportScalable()) {
            // If the viewport hasn't changed and we're in motion do nothing
            if (_currentViewport.equals(viewport) && viewInMotion) {
                return;
            }

            if (viewport != null) {
                _currentViewport.set(viewport);
            }
            else {
                _currentViewport.setEmpty();
            }

            if (_future == null) {
                _renderer.setViewport(viewport);

                // If scaling, not in view or out of bounds stop rendering immediately
                if (_scaleActive || _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW || !isRelativeRectInViewBounds(viewport)) {
                    cancelAndReset();
                }
                else {
                    // Delay the render while the view is in motion
                    postLoadContent(!viewInMotion);
                }
            }
        }
    }

    // Takes ownership of a finished render on the main thread. Results that arrive after the asset
    // was told not to render are released instead of kept.
    protected synchronized void postBitmap(final RefCountedBitmap bitmap) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Call this from the main thread");
        }
        DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.postBitmap", SystemClock.uptimeMillis(), hashCode());
        _future = null;
        if (!_shouldRenderAsset) {
            if (bitmap != null) {
                bitmap.release();
            }
        } else {
            _isBitmapRendered = true;
            // Receiving the bitmap already posted only marks the content ready and does not
            // release it.
            if (_postedBitmap == bitmap) {
                setReadyState(IContentLifecycle.ReadyState.FULL);
            } else if (bitmap != null) {
                // An undrawn earlier result is released before being replaced, so each posted
                // bitmap is released exactly once.
                if (_postedBitmap != null) {
                    _postedBitmap.release();
                    _postedBitmap = null;
                }

                _postedBitmap = bitmap;
                setReadyState(IContentLifecycle.ReadyState.FULL);

                // Trigger onDraw
                UiUtils.postInvalidateWithCompatibility(this);

                // Null and empty viewports are treated alike, so the drift check runs only when
                // both the renderer and the view have a real viewport.
                final boolean rendererViewportEmpty = _renderer.getViewport() == null ? true : _renderer.getViewport().isEmpty();
                final boolean isCurrentViewportEmpty = _currentViewport == null ? true : _currentViewport.isEmpty();

                /**
                 * Render at the current viewport if neither viewport is empty
                 * and the viewports are not close (3 pixels difference or more).
                 *
                 * This accounts for the viewport precision when rendering a view/pdf.   The viewport of the
                 * posted bitmap will have remnants of integer precision.
                 */
                if (_renderer.isViewportScalable() && !rendererViewportEmpty && !isCurrentViewportEmpty && !equalRectWithinThreshold(_currentViewport, bitmap.getViewport())) {
                    // The viewport moved while this bitmap was rendering, so another render is
                    // scheduled for the current viewport through the delayed, coalescing path.
                    _renderer.setViewport(_currentViewport);

                    // Post the bitmap with the updated viewport
                    postLoadContent(false);
                }
            }
        }
    }

    // Checks whether a rectangle in view coordinates overlaps the view at all. For a 100x100 view,
    // (-10,-10,5,5) passes because its right and bottom are above 0, while (100,0,150,50) fails
    // because its left edge is not below the width.
    protected boolean isRelativeRectInViewBounds(Rect rect) {
        return rect != null && !rect.isEmpty() && rect.right > 0 && rect.bottom > 0 && rect.left < getWidth() && rect.top < getHeight();
    }

    // Returns the view to an empty, not-ready state. It cancels both the future and the renderer,
    // releases both held bitmaps and re-adds the visibility blocker through setReadyState(NONE).
    private synchronized void cancelAndReset() {
        _isBitmapRendered = false;
        setReadyState(IContentLifecycle.ReadyState.NONE);
        if (_future != null) {
            _future.cancel(true);
            _future = null;
        }
        _renderer.cancel();
        if (_postedBitmap != null) {
            _postedBitmap.release();
            _postedBitmap = null;
        }
        if (_canvasBitmap != null) {
            _canvasBitmap.release();
            _canvasBitmap = null;
            setBackgroundColor(0);

            // Toggling visibility while visible leaves the view shown but invalidates it, so the
            // released canvas bitmap is no longer drawn.
            if (getVisibility() == View.VISIBLE) {
                setVisibility(View.INVISIBLE);
                setVisibility(View.VISIBLE);
            }
        }
    }

    // Besides clearing this view's bitmaps, the renderer is asked to unload its own resources;
    // used when the content leaves the near range.
    private void unloadInternal() {
        cancelAndReset();
        _renderer.unload();
    }

    // Visibility follows readiness: only FULL removes this view's blocker, and any other state
    // adds it back.
    private void setReadyState(IContentLifecycle.ReadyState readyState) {
        _lifecycleDelegate.setReadyState(readyState);
        if (readyState == IContentLifecycle.ReadyState.FULL) {
            _lifecycleDelegate.removeVisibilityBlocker(this);
        }
        else {
            _lifecycleDelegate.addVisibilityBlocker(this);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " - " + _asset.uri;
    }

    // Compares left, top, width and height with a tolerance under 3 pixels. For example
    // (10,10,110,60) and (12,9,111,62) match, with differences of 2, 1, 1 and 2.
    private boolean equalRectWithinThreshold(Rect rect1, Rect rect2) {
        return Math.abs(rect1.left - rect2.left) < 3 && Math.abs(rect1.top - rect2.top) < 3
                && Math.abs(rect1.width() - rect2.width()) < 3 && Math.abs(rect1.height() - rect2.height()) < 3;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // A newly posted bitmap takes over from the previous canvas bitmap, which is released
        // here; the posted field is then emptied so ownership lives in one place.
        if (_postedBitmap != null) {
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }
            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }

        if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
            if (_renderer.isViewportScalable()) {
                if (_canvasBitmap.getDrawRect() == null) {
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "If the viewport is scalable, then the draw rect must not be null - asset: %s", _asset.uri);
                }
                else if (_canvasBitmap.getScalingFactor() == _scalingFactor) {
                    try {
                        canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmap.getDrawRect(), null);
                        DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s", _canvasBitmap.getDrawRect(), _asset.uri);
                    }
                    catch (Exception e) {
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e);
                    }
                }
                else {
                    // clears the canvas
                    canvas.drawColor(0);
                    DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s", _asset.uri);
                }
            }
            else {
                // Whole-asset bitmaps are stretched to fill the view's current width and height.
                final int w = getWidth();
                final int h = getHeight();

                _canvasBitmapRect.set(0, 0, w, h);
                canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s", _canvasBitmapRect, _asset.uri);
            }
        }
        else {
            // clears the canvas
            canvas.drawColor(0);
            DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s", _asset.uri);
        }
    }
}
