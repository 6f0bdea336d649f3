/*
 * Plays or scrubs through an image sequence overlay's frames, decoding each one on a background
 * executor and drawing it scaled to the view's bounds. The lifecycle delegate drives loading: near
 * or in view sets _loaded and asks for the current frame, while far, outside and exit-far unload
 * and free both bitmaps. Unfocus stops playback and auto-start plays. Playback, taps, swipes and
 * actions all run on the UI thread and call showFrame, which records _frameIndex and queues a
 * decode. The decoder hands its result over through _decodedOptions under _decodeLock, and onDraw
 * swaps it in once its index matches _frameIndex.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.articlemodel.Asset;
import com.bosch.kitchenexperience.droid.articlemodel.ImageSequenceOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.OnEventOverlayBinding;
import com.bosch.kitchenexperience.droid.articlemodel.OverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.PauseOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.StartOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.StopOverlayAction;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.controller.WindowLocation;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.content.overlays.binding.IOverlayActionTarget;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.image.BitmapFactory;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.BitmapUtils;
import com.bosch.kitchenexperience.droid.utils.UiUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Shows the images of an image sequence overlay one at a time: played at the overlay's frame rate
 * (auto-started or by start/pause/stop actions and taps), or stepped through by swiping. Frames are
 * decoded in the background, reusing the bitmap of the frame shown before.
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, IOverlayActionTarget, HasOnGestureListener
{
    /**
     * A swipe across this part of the overlay's width steps through the whole sequence once.
     */
    private static final float SWIPE_WIDTH_FOR_ALL_FRAMES = 1.0f;

    @Inject BitmapFactory _bitmapFactory;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject SignalFactory _signalFactory;

    private final DynamicContentContext _contentContext;
    private final ImageSequenceOverlay _overlay;
    /**
     * Private copy of the overlay's assets, reversed when reverseImageOrder is set, so indices
     * here can run opposite to the overlay's own list. It is empty when assets is null, and every
     * later method checks for that.
     */
    private final List<Asset> _frames;
    /**
     * Bytes reported while near or in view. It is fixed in the constructor and is 0 when there are
     * no frames or the first frame has no size.
     */
    private final int _memoryEstimate;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final OnGestureListener _gestureListener;
    private final Rect _drawRect = new Rect();

    /**
     * Taken by the UI thread (requestDecode, onDraw, unload) and by the decoder, which does the
     * decoding itself outside the lock.
     */
    private final Object _decodeLock = new Object();
    /** Frame shown; its inBitmap is drawn. UI thread only. */
    private Options _shownOptions = null;
    /** Decoded frame waiting to be shown. Guarded by _decodeLock. */
    private Options _decodedOptions = null;
    /**
     * Index of the frame held in _decodedOptions, or -1 for none. onDraw only shows that frame
     * when this equals _frameIndex.
     */
    private int _decodedIndex = -1;
    /** Frame the decoder should produce next, -1 for none. Guarded by _decodeLock. */
    private int _requestedIndex = -1;
    /**
     * True from the moment a decode is queued until the decoder leaves its loop, so at most one
     * _decodeRunnable runs at a time.
     */
    private boolean _decoding = false;
    /**
     * Set by load and cleared by unload. While it is false, requestDecode does nothing and the
     * decoder drops its result.
     */
    private boolean _loaded = false;

    /**
     * Frame that should be on screen. It can run ahead of the drawn frame until its decode
     * arrives.
     */
    private int _frameIndex = 0;
    private boolean _playing = false;
    /**
     * When true, playback ends at the last frame instead of looping.
     */
    private boolean _stopAtEnd = false;
    /**
     * Completed passes through the sequence since play started, compared against the overlay's
     * loopCount.
     */
    private int _loopsPlayed = 0;

    public ImageSequenceOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext, ImageSequenceOverlay overlay,
            BitmapUtils bitmapUtils)
    {
        super(collectionContext.getActivity());

        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentContext = contentContext;
        _overlay = overlay;
        _frames = overlay.assets == null ? new ArrayList<Asset>() : new ArrayList<Asset>(overlay.assets);
        if (overlay.reverseImageOrder)
        {
            Collections.reverse(_frames);
        }

        if (overlay.contentDescriptionForAutomation != null)
        {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // One frame is shown while the next one is decoded.
        _memoryEstimate = _frames.isEmpty() || _frames.get(0).size == null ? 0
                : 2 * bitmapUtils.getEstimatedBitmapSizeInBytes(_frames.get(0).size.width, _frames.get(0).size.height);

        // Loading follows the window location: near and in view load, while far, outside and
        // exit-far unload. The posts to the UI thread keep play and stop on the same thread as the
        // rest of playback.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, collectionContext.getOverlayBindingActionService(), overlay.autoStart,
                overlay.autoStartDelay, collectionContext, _executor, _signalFactory)
        {
            @Override
            public void onNear(int subPriority, WindowLocation location)
            {
                super.onNear(subPriority, location);
                load();
            }

            @Override
            public void onInView()
            {
                super.onInView();
                load();
            }

            @Override
            public void onFar(int subPriority, WindowLocation location)
            {
                super.onFar(subPriority, location);
                unload();
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                unload();
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                unload();
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                // Stopping rewinds to the first frame, so a refocused overlay starts again from
                // the beginning.
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        stop();
                    }
                });
            }

            @Override
            public void onAutoStart()
            {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // autoPlayStopAtLast serves here both to end at the last frame and, in
                        // _nextFrameRunnable, to stay on it rather than going back to the first.
                        play(_overlay.autoPlayStopAtLast);
                    }
                });
            }
        };

        _gestureListener = createGestureListener();
    }

    // ------------------------------------------------------------
    // PLAYBACK (UI thread)
    // ------------------------------------------------------------

    private final Runnable _nextFrameRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // A tick that runs after playback ended finds _playing false and ends the chain.
            if (!_playing)
            {
                return;
            }

            // Example: with 3 frames and loopCount 2 the frames play 0,1,2,0,1,2. The second wrap
            // brings _loopsPlayed to 2 and ends playback. A loopCount of 0 or less loops until
            // paused or stopped, unless _stopAtEnd is set.
            if (_frameIndex < _frames.size() - 1)
            {
                showFrame(_frameIndex + 1);
            }
            else
            {
                _loopsPlayed++;
                if (_stopAtEnd || (_overlay.loopCount > 0 && _loopsPlayed >= _overlay.loopCount))
                {
                    // A finished sequence rests on its last frame, or goes back to the first
                    // unless told to stop at the last.
                    _playing = false;
                    if (!_stopAtEnd && !_overlay.autoPlayStopAtLast)
                    {
                        showFrame(0);
                    }
                    return;
                }
                showFrame(0);
            }
            // Each tick reposts itself, so playback runs as one chain of posts on this view.
            postDelayed(this, getFrameDurationMs());
        }
    };

    private long getFrameDurationMs()
    {
        // Example: 24 fps gives round(41.67) = 42 ms, and 5000 fps rounds to 0, which the max
        // lifts to 1 ms. A rate of zero or below falls back to one frame per second.
        return _overlay.framesPerSecond > 0 ? Math.max(1L, Math.round(1000.0 / _overlay.framesPerSecond)) : 1000L;
    }

    private void play(boolean stopAtEnd)
    {
        // An empty or single-frame sequence has nothing to play.
        if (_frames.size() < 2)
        {
            return;
        }
        // Calling play while already playing only updates _stopAtEnd; the running chain and its
        // loop count are kept.
        _stopAtEnd = stopAtEnd;
        if (!_playing)
        {
            _playing = true;
            _loopsPlayed = 0;
            // Starting from the last frame rewinds first, so the sequence plays through instead of
            // ending or wrapping at once.
            if (_frameIndex >= _frames.size() - 1)
            {
                showFrame(0);
            }
            // Removing any queued tick before posting keeps a single chain running.
            removeCallbacks(_nextFrameRunnable);
            postDelayed(_nextFrameRunnable, getFrameDurationMs());
        }
    }

    private void pause()
    {
        _playing = false;
        // The current frame stays on screen.
        removeCallbacks(_nextFrameRunnable);
    }

    private void stop()
    {
        pause();
        showFrame(0);
    }

    private void showFrame(int index)
    {
        // With no frames there is nothing to index, so _frameIndex is left as it is.
        if (_frames.isEmpty())
        {
            return;
        }
        // _frameIndex is set before the decode so that onDraw knows which decoded frame to accept.
        // Frames that are still in flight for earlier indices are then passed over.
        _frameIndex = index;
        requestDecode(index);
    }

    // ------------------------------------------------------------
    // DECODING
    // ------------------------------------------------------------

    private void load()
    {
        // Reloading after an unload decodes whatever frame was current, so the position in the
        // sequence survives.
        _loaded = true;
        requestDecode(_frameIndex);
    }

    private void unload()
    {
        // _loaded is cleared at once on the calling thread, so the decoder stops at its next
        // check. The bitmaps are freed on the UI thread, which owns _shownOptions.
        _loaded = false;
        _threadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                pause();
                synchronized (_decodeLock)
                {
                    // Dropping the pending request makes a running decoder exit. The ready state
                    // goes back to NONE until a frame is decoded again.
                    _requestedIndex = -1;
                    recycle(_decodedOptions);
                    _decodedOptions = null;
                    _decodedIndex = -1;
                }
                recycle(_shownOptions);
                _shownOptions = null;
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                invalidate();
            }
        });
    }

    private static void recycle(Options options)
    {
        // Nulling inBitmap makes a second recycle of the same options do nothing.
        if (options != null && options.inBitmap != null)
        {
            options.inBitmap.recycle();
            options.inBitmap = null;
        }
    }

    private void requestDecode(int index)
    {
        // Requests made while unloaded are dropped; load asks again for _frameIndex.
        if (!_loaded || _frames.isEmpty())
        {
            return;
        }
        synchronized (_decodeLock)
        {
            // Only the latest request is kept. Example: while frame 0 decodes, requests for 1, 2
            // and 3 leave _requestedIndex at 3, and the running loop decodes 3 next, skipping 1
            // and 2.
            _requestedIndex = index;
            if (_decoding)
            {
                return;
            }
            // A decode that is already running will pick up the new index, so no second runnable
            // is queued.
            _decoding = true;
        }
        _executor.execute(_decodeRunnable);
    }

    /**
     * Decodes the latest requested frame until no newer request is waiting, then hands it to the
     * UI thread.
     */
    private final Runnable _decodeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            while (true)
            {
                final int index;
                Options options;
                synchronized (_decodeLock)
                {
                    // Reads and clears the request under the lock. A request that arrives during
                    // the decode sets it again and sends the loop round once more.
                    index = _requestedIndex;
                    if (index < 0 || !_loaded)
                    {
                        _decoding = false;
                        return;
                    }
                    _requestedIndex = -1;
                    // A decoded frame nobody showed yet is reused as the target.
                    options = _decodedOptions;
                    _decodedOptions = null;
                }

                // The decode runs outside the lock so the UI thread is not held up. options, when
                // not null, carries the bitmap to reuse.
                final Options decoded = _bitmapFactory.decodeAssetWithoutBitmapPool(_overlay, _lifecycleDelegate.getLifecycleState(),
                        _frames.get(index), options);

                synchronized (_decodeLock)
                {
                    // An unload during the decode means the result is freed rather than kept.
                    if (!_loaded)
                    {
                        recycle(decoded);
                        _decoding = false;
                        return;
                    }
                    // A failed decode is still stored, but onDraw skips options without a bitmap,
                    // so the previous frame stays on screen.
                    if (decoded.inBitmap == null)
                    {
                        DpsLog.w(DpsLogCategory.OVERLAYS, "Image sequence %s could not decode frame %d", _overlay.id, index);
                    }
                    _decodedOptions = decoded;
                    _decodedIndex = index;
                    // A newer request waiting means this frame is already stale, so the loop
                    // decodes again without invalidating.
                    if (_requestedIndex < 0)
                    {
                        _decoding = false;
                        UiUtils.postInvalidateWithCompatibility(ImageSequenceOverlayView.this);
                        // A decoded frame makes the overlay ready: the page keeps its overlays
                        // hidden, so undrawn, until all are ready.
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                        return;
                    }
                }
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas)
    {
        synchronized (_decodeLock)
        {
            // A decoded frame for any other index is left in place to serve as the next decode
            // target.
            if (_decodedOptions != null && _decodedOptions.inBitmap != null && _decodedIndex == _frameIndex)
            {
                // Swap: the decoded frame is shown and the old one becomes the next decode target.
                final Options shown = _shownOptions;
                _shownOptions = _decodedOptions;
                _decodedOptions = shown;
                _decodedIndex = -1;
            }
        }

        // The bitmap is stretched to fill the whole view, whatever its own aspect ratio.
        if (_shownOptions != null && _shownOptions.inBitmap != null && !_shownOptions.inBitmap.isRecycled())
        {
            _drawRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(_shownOptions.inBitmap, null, _drawRect, null);
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        }
    }

    // ------------------------------------------------------------
    // GESTURES
    // ------------------------------------------------------------

    private OnGestureListener createGestureListener()
    {
        return new OnGestureListener.SimpleOnGestureListener()
        {
            private int _startFrame = 0;
            private int _distance = 0;

            @Override
            public boolean onDown(MotionEvent e)
            {
                // Each gesture measures its scrub from the frame that was current at touch-down.
                _startFrame = _frameIndex;
                _distance = 0;
                // Returning false leaves the gesture to others when neither swipe nor tap is
                // enabled.
                return _overlay.swipeEnabled || _overlay.tapEnabled;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                if (!_overlay.tapEnabled)
                {
                    return false;
                }
                // A tap toggles playback; a run started by a tap stops at the last frame.
                if (_playing)
                {
                    pause();
                }
                else
                {
                    play(true);
                }
                return true;
            }

            @Override
            public ScrollDescriptor canScroll(Vector2D scrollDelta)
            {
                // Only horizontal movement is claimed. A purely vertical delta returns null, so
                // the surrounding view can scroll.
                if (!_overlay.swipeEnabled || _frames.size() < 2 || scrollDelta.x == 0)
                {
                    return null;
                }
                final ScrollDescriptor descriptor = new ScrollDescriptor();
                descriptor.delta.set(scrollDelta.x, scrollDelta.y);
                descriptor.consumed.x = scrollDelta.x;
                return descriptor;
            }

            @Override
            public Vector2D doScroll(Vector2D scroll, Vector2D currentScroll, ScrollDescriptor description)
            {
                if (!_overlay.swipeEnabled || scroll == null || _frames.size() < 2 || getWidth() <= 0)
                {
                    return null;
                }
                // Scrubbing stops playback.
                pause();
                _distance += scroll.x;
                // Example: a width of 600 and 10 frames give 60 px per frame. A total of 150 from
                // frame 3 moves (int) 2.5 = 2 frames to frame 5, and -150 moves to frame 1.
                final float pixelsPerFrame = getWidth() * SWIPE_WIDTH_FOR_ALL_FRAMES / _frames.size();
                int index = _startFrame + (int) (_distance / pixelsPerFrame);
                if (_overlay.circularViewEnabled)
                {
                    // Example with 10 frames: index -3 becomes ((-3 % 10) + 10) % 10 = 7, and 12
                    // becomes 2.
                    index = ((index % _frames.size()) + _frames.size()) % _frames.size();
                }
                else
                {
                    // Without circular view the index is clamped to 0..size-1, so scrubbing rests
                    // at either end.
                    index = Math.max(0, Math.min(index, _frames.size() - 1));
                }
                // Scrolling within the same frame requests no decode.
                if (index != _frameIndex)
                {
                    showFrame(index);
                }
                // Only the horizontal part is reported as consumed.
                return new Vector2D(scroll.x, 0);
            }
        };
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    // ------------------------------------------------------------
    // ACTIONS
    // ------------------------------------------------------------

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type executedForEventType)
    {
        // Actions are carried out on the UI thread, where all playback state is changed.
        _threadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (action instanceof StartOverlayAction)
                {
                    // manuallyStart is called first, then play uses the action's own stopAtEnd.
                    _lifecycleDelegate.manuallyStart();
                    play(((StartOverlayAction) action).stopAtEnd);
                }
                else if (action instanceof PauseOverlayAction)
                {
                    pause();
                }
                else if (action instanceof StopOverlayAction)
                {
                    stop();
                }
                else
                {
                    DpsLog.w(DpsLogCategory.OVERLAYS, "Unhandled action %s", action);
                }
                // done is reported for every action, unhandled ones included, once the action has
                // run.
                delegate.done();
            }
        });
    }

    // ------------------------------------------------------------
    // CONTENT
    // ------------------------------------------------------------

    @Override
    public DynamicContentContext getContentContext()
    {
        return _contentContext;
    }

    @Override
    public ImageSequenceOverlay getData()
    {
        return _overlay;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
    {
        // Nothing is counted while far or outside, where unload frees both bitmaps. Example: if
        // one frame is estimated at 4 MB, 8 MB is reported.
        switch (lifecycleState)
        {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        // Always reports no change and leaves this view's layer type as it is.
        return false;
    }

    @Override
    public View getView()
    {
        return this;
    }
}
