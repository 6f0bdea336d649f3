/*
 * Shows an audio overlay as a tappable view whose artwork follows playback progress. When the
 * media playback manager already holds an AudioPlayable for the same article and overlay id, that
 * playable is shared. A custom lifecycle delegate turns progress updates on in near and in-view
 * states and off otherwise, and a single tap while in view plays or pauses. Each progress callback
 * picks an asset from the play or pause list and hands it to a background decode runnable, and
 * onDraw swaps the decoded bitmap in. _swapLock guards the current, next and swap Options slots
 * that rotate between these steps, so decode buffers are reused.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bosch.kitchenexperience.droid.articlemodel.Asset;
import com.bosch.kitchenexperience.droid.articlemodel.AudioOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.OnEventOverlayBinding;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.articlemodel.OverlayAction;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.controller.WindowLocation;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnDoubleTapListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.content.IPlayableContent;
import com.bosch.kitchenexperience.droid.content.MediaPlaybackManager;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.content.delegates.IPlayable;
import com.bosch.kitchenexperience.droid.content.overlays.binding.IOverlayActionTarget;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.BitmapUtils;
import com.bosch.kitchenexperience.droid.utils.MediaUtils;
import com.bosch.kitchenexperience.droid.utils.UiUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.util.List;

public class AudioOverlayView extends View implements
    HasOnDoubleTapListener, HasOnGestureListener, IOverlayView, IOverlayActionTarget
{
    private final AudioOverlay _overlay;
    private final DynamicContentContext _contentContext;
    private AudioPlayable _audioPlayable;
    private final BackgroundExecutor _executor;

    private final ThreadUtils _threadUtils;

    // The following attributes are used for artwork layering. We keep two
    // pieces of state in order to alternate between the two so that there
    // can be a smooth transition.
    private final com.bosch.kitchenexperience.droid.image.BitmapFactory _bitmapFactory;
    /**
     * The current slot holds what onDraw draws. The next slot holds a freshly decoded bitmap
     * waiting to be swapped in, and a non-null next asset means a decode is in flight.
     */
    private Options _currentOptions = null;
    private Asset _currentAsset = null;
    private Options _nextOptions = null;
    private Asset _nextAsset = null;

    // The following attributes should only be used when holding _swapLock.
    private Options _swapOptions = null;
    private final Object _swapLock = new Object();
    private final Rect _canvasRect = new Rect();

    /**
     * Holds only the latest progress that arrived while a decode was in flight; onDraw replays it
     * after swapping.
     */
    private PendingProgressUpdate _pendingProgressUpdate = null;

    private final List<Asset> _playAssets;
    private final List<Asset> _pauseAssets;

    private final OverlayLifecycleDelegate _lifecycle;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;
    private final CollectionContext _collectionContext;

    /**
     * Fixed at construction and reported only for near and in-view states by getMemoryEstimate.
     */
    private final int _memoryEstimate;

    /**
     * Written by enableProgressUpdates and read under _swapLock by onDraw and the decoder, to
     * decide whether bitmaps are drawn or kept.
     */
    private boolean _progressUpdatesEnabled;

    public AudioOverlayView(CollectionContext collectionContext,
                            DynamicContentContext contentContext,
                            AudioOverlay overlay,
                            BackgroundExecutor executor,
                            ThreadUtils threadUtils,
                            MediaUtils mediaUtils,
                            MediaPlaybackManager mediaPlaybackManager,
                            com.bosch.kitchenexperience.droid.image.BitmapFactory bitmapFactory,
                            BitmapUtils bitmapUtils,
                            SignalFactory signalFactory)
    {
        super(collectionContext.getActivity());
        _progressUpdatesEnabled = false;
        _collectionContext = collectionContext;

        _contentContext = contentContext;
        _overlay = overlay;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _executor = executor;

        // Bind 'contentDescriptionForAutomation'.
        setContentDescription(_overlay.contentDescriptionForAutomation);

        // Set pause and play assets.
        _playAssets = _overlay.playAssets;
        _pauseAssets = _overlay.pauseAssets;

        // calculate in-memory estimate
        if (_pauseAssets != null && !_pauseAssets.isEmpty())
        {
            // Uses the first pause asset's size for at most two bitmaps, one shown and one being
            // decoded. Three 100x100 assets count twice the per-bitmap estimate, a single asset
            // counts once, and a missing size gives 0.
            Dimension dimen = _pauseAssets.get(0).size;
            _memoryEstimate = dimen == null ? 0
                            : Math.min(_pauseAssets.size(), 2)
                                * bitmapUtils.getEstimatedBitmapSizeInBytes(dimen.width, dimen.height);
        }
        else
        {
            _memoryEstimate = 0;
        }

        // Try to find an existing AudioPlayable in the MediaPlaybackManager.
        if (_overlay.continuePlayingInBackground)
        {
            // Background-playing overlays reuse the manager's background playable, and other
            // overlays reuse the focused content. Either is reused only when both the article id
            // and the overlay id match, and otherwise _audioPlayable stays null.
            AudioPlayable backgroundAudioPlayable = mediaPlaybackManager.getBackgroundAudioPlayable();
            if ((backgroundAudioPlayable != null) &&
                (backgroundAudioPlayable.getArticle().getId()
                                        .equals(_contentContext.getDynamicContent().getId())) &&
                (backgroundAudioPlayable.getAudioOverlay().id.equals(_overlay.id)))
            {
                _audioPlayable = backgroundAudioPlayable;
            }
        }
        else
        {
            IPlayableContent playableContent = mediaPlaybackManager.getFocusContent();
            if ((playableContent instanceof AudioPlayable) &&
                (((AudioPlayable)playableContent).getArticle().getId()
                                                 .equals(_contentContext.getDynamicContent().getId())) &&
                (((AudioPlayable)playableContent).getAudioOverlay().id.equals(_overlay.id)))
            {
                _audioPlayable = (AudioPlayable)playableContent;
            }
        }

        // Create a new AudioPlayable if an existing one could not be found.
        if (_audioPlayable == null)
        {
            // A new playable is given the pause asset count, or 0 when there is no pause list.
            _audioPlayable = new AudioPlayable((Article)_contentContext.getDynamicContent(),
                                               _overlay,
                                               (_pauseAssets == null) ? 0 : _pauseAssets.size(),
                                               threadUtils,
                                               mediaUtils,
                                               mediaPlaybackManager,
                                               _collectionContext.getFragment());
        }

        _lifecycle = new OverlayLifecycleDelegate(this,
                                                  collectionContext.getOverlayBindingActionService(),
                                                  _overlay.autoStart,
                                                  _overlay.autoStartDelay,
                                                  _collectionContext,
                                                  executor,
                                                  signalFactory)
                        {
                            // Near and in-view states enable artwork updates. Far, outside and
                            // exit-far states disable them, which also recycles the held bitmaps.
                            @Override
                            public void onInView()
                            {
                                super.onInView();
                                enableProgressUpdates(true);
                            }

                            @Override
                            public void onNear(int offset, WindowLocation location)
                            {
                                super.onNear(offset, location);
                                enableProgressUpdates(true);
                            }

                            @Override
                            public void onFar(int offset, WindowLocation location)
                            {
                                super.onFar(offset, location);
                                enableProgressUpdates(false);
                            }

                            @Override
                            public void onOutside()
                            {
                                super.onOutside();
                                enableProgressUpdates(false);
                            }

                            @Override
                            public void onExitFar()
                            {
                                super.onExitFar();
                                enableProgressUpdates(false);
                            }

                            @Override
                            public void onUnfocus()
                            {
                                // Unless audio continues in the background, losing focus resets
                                // and releases the player, so the next play starts fresh.
                                super.onUnfocus();
                                if (!_overlay.continuePlayingInBackground)
                                {
                                    _audioPlayable.getPlayDelegate().reset();
                                    _audioPlayable.getPlayDelegate().release();
                                }
                            }

                            public void onAutoStart()
                            {
                                super.onAutoStart();
                                if (_audioPlayable.getProgress() <= 0)
                                {
                                    // If the overlay has been started and the audio progress is 0, we know that
                                    // we have auto-started a new playable, so automatically begin playback.  If it
                                    // has been re-added to the view, it should be paused and we should leave it
                                    // there.
                                    if (!_threadUtils.isMainThread())
                                    {
                                        // When auto-start arrives off the main thread, play is
                                        // posted to the UI thread with no delay; on the main
                                        // thread it runs directly.
                                        _threadUtils.postOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                _audioPlayable.getPlayDelegate().play();
                                            }
                                        },
                                                                    0,
                                                                    false);
                                    }
                                    else
                                    {
                                        _audioPlayable.getPlayDelegate().play();
                                    }
                                }
                            }

                            public ReadyState getReadyState()
                            {
                                // Audio overlays report full readiness at once instead of waiting
                                // for artwork to decode.
                                return ReadyState.FULL;
                            }

                            // When playing, the request is refused and false is returned, so
                            // disabling progress updates during playback adds no blocker.
                            @Override
                            public boolean addVisibilityBlocker(Object origin)
                            {
                                // Do not add visibility blockers while the audio overlay is playing.
                                return _audioPlayable.getPlayDelegate().getPlayState() != IPlayable.PlayState.PLAYING
                                                                                         ? super.addVisibilityBlocker(origin)
                                                                                         : false;
                            }
                        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Consume down events while the overlay is in view.
                return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                // Only play or pause when the overlay is in the view.
                if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW)
                {
                    // Marks the overlay as started by the user before its play state is toggled.
                    _lifecycle.manuallyStart();

                    IPlayable playDelegate = _audioPlayable.getPlayDelegate();
                    // RESET and PAUSED both start playback and PLAYING pauses; any other state
                    // throws.
                    switch (playDelegate.getPlayState())
                    {
                        case PLAYING:
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
                            playDelegate.pause();
                            break;
                        case RESET:
                        case PAUSED:
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
                            playDelegate.play();
                            break;
                        default:
                            throw new IllegalStateException("Unhandled play state: " + playDelegate.getPlayState());
                    }
                    return true;
                }
                return false;
            }
        };
    }

    private void enableProgressUpdates(boolean enable)
    {
        if (enable)
        {
            // Acts only on a real change, so the repeated enable calls from onNear and onInView
            // neither register twice nor remove the blocker twice.
            if (!_progressUpdatesEnabled)
            {
                _progressUpdatesEnabled = true;

                // Enabling removes this view's visibility blocker, and the progress listener is
                // attached only when at least one play or pause asset exists.
                _lifecycle.removeVisibilityBlocker(AudioOverlayView.this);
                if ((_playAssets != null && _playAssets.size() > 0) ||
                    (_pauseAssets != null && _pauseAssets.size() > 0))
                {
                    _audioPlayable.setProgressListener(_progressListener);
                }
            }
        }
        else
        {
            if (_progressUpdatesEnabled)
            {
                _progressUpdatesEnabled = false;

                // Disabling adds the blocker back and detaches the listener. Under the lock it
                // then recycles the held bitmaps and drops the asset references, so drawing and
                // decoding stop using them.
                _lifecycle.addVisibilityBlocker(AudioOverlayView.this);
                // Clear the audio progress listener.
                _audioPlayable.setProgressListener(null);
                synchronized (_swapLock)
                {
                    _nextAsset = null;
                    if (_nextOptions != null && _nextOptions.inBitmap != null)
                    {
                        _nextOptions.inBitmap.recycle();
                        _nextOptions = null;
                    }
                    _nextOptions = null; // in case the bitmap was null

                    _currentAsset = null;
                    if (_currentOptions != null && _currentOptions.inBitmap != null)
                    {
                        _currentOptions.inBitmap.recycle();
                        _currentOptions = null;
                    }
                    _currentOptions = null; // in case the bitmap was null

                    if (_swapOptions != null && _swapOptions.inBitmap != null)
                    {
                        _swapOptions.inBitmap.recycle();
                        _swapOptions = null;
                    }
                }
            }
        }
    }

    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycle;
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        return false;
    }

    public int getMemoryEstimate(IContentLifecycle.LifecycleState forState)
    {
        // Only near and in-view states hold artwork, since leaving them recycles the bitmaps.
        switch (forState)
        {
            case IN_VIEW:
            case NEAR:
                // Imagine a single image transition (2 bitmaps)
                return _memoryEstimate;
            case FAR:
            case OUTSIDE:
            default:
                return 0;
        }
    }

    public Overlay getData()
    {
        return _overlay;
    }

    public DynamicContentContext getContentContext()
    {
        return _contentContext;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    @Override
    public void executeAction(final OverlayAction action,
                              final ExecutionDelegate delegate,
                              final OnEventOverlayBinding.Type triggeringEvent)
    {
        // Actions are executed on the UI thread.
        _threadUtils.postOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The playable runs the action, and the delegate is told it is done right after,
                // in the same UI thread task.
                _audioPlayable.executeAction(action, delegate, triggeringEvent);
                delegate.done();
            }
        },
                                    0,
                                    false);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // A freshly decoded next bitmap wins. It becomes current, the old current moves to the
        // swap slot for reuse, and the next slot is emptied, which lets onProgress start another
        // decode.
        synchronized (_swapLock)
        {
            Bitmap b = null;
            if (_nextOptions != null)
            {
                b = _nextOptions.inBitmap;

                // Swap the Options so that the old one gets reused.
                _swapOptions = _currentOptions;
                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;
                _nextOptions = null;
                _nextAsset = null;

                // Check if there is a pending progress update; if so call
                // onProgress() so that the asset file name and progress will be in sync.
                if (_pendingProgressUpdate != null)
                {
                    // The slots are empty at this point, so the replayed call passes the busy
                    // check and may start the next decode. Java locks are reentrant, so calling it
                    // while holding _swapLock is allowed.
                    _progressListener.onProgress(_pendingProgressUpdate.isPlaying,
                                                 _pendingProgressUpdate.currentProgress,
                                                 _pendingProgressUpdate.maxProgress);
                }
            }
            else if (_currentOptions != null && _currentOptions.inBitmap != null)
            {
                b = _currentOptions.inBitmap;
            }

            // Nothing is drawn once updates are off, even if a bitmap is still referenced.
            if (b != null && _progressUpdatesEnabled)
            {
                // Scale the image to fit within the view dimensions.
                float xScale = (float)getMeasuredWidth() / b.getWidth();
                float yScale = (float)getMeasuredHeight() / b.getHeight();
                // The smaller scale keeps the whole image visible. A 200x100 bitmap in a 400x400
                // view gives scales 2 and 4, so it is drawn at 400x200.
                float scale = Math.min(xScale, yScale);
                int width = Math.round(b.getWidth() * scale);
                int height = Math.round(b.getHeight() * scale);

                // Draw the asset layers centered within this view.
                int left = Math.round((getMeasuredWidth() - width) / 2);
                int right = left + width;
                // In the same example, left is (400-400)/2 = 0 and top is (400-200)/2 = 100,
                // giving the rect 0,100,400,300.
                int top = Math.round((getMeasuredHeight() - height) / 2);
                int bottom = top + height;
                _canvasRect.set(left, top, right, bottom);
                canvas.drawBitmap(b, null, _canvasRect, null);
            }
        }
    }

    /**
     * Runs on whatever thread the playable reports progress from, and takes _swapLock for all slot
     * access.
     */
    private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener()
    {
        public void onProgress(boolean isPlaying, int currentProgress, int maxProgress)
        {
            synchronized (_swapLock)
            {
                if (_nextAsset != null || _nextOptions != null)
                {
                    // The decode runnable has not yet finished, so don't decode
                    // another asset or change the assets list. Remember the
                    // latest progress update and execute it when the decoded
                    // asset is swapped in by onDraw.
                    if (_pendingProgressUpdate == null)
                    {
                        _pendingProgressUpdate = new PendingProgressUpdate();
                    }
                    _pendingProgressUpdate.isPlaying = isPlaying;
                    _pendingProgressUpdate.currentProgress = currentProgress;
                    _pendingProgressUpdate.maxProgress = maxProgress;

                    return;
                }
                else
                {
                    _pendingProgressUpdate = null;
                }

                // Use the play assets list when the audio playback is not
                // running or has not begun.
                List<Asset> assets = (isPlaying && currentProgress != 0) ? _pauseAssets
                                                                          : _playAssets;

                if (assets == null || assets.isEmpty())
                {
                    return;
                }

                // The index is the fraction played times the list size, clamped to the list.
                // Progress 30 of 120 with 4 assets gives 0.25*4 = 1, and full progress gives 4,
                // which is clamped to 3. A maxProgress of 0 or less selects index 0.
                float currentPercentPlayed = (maxProgress <= 0) ? 0.0f
                                                                 : ((float)currentProgress / maxProgress);
                int nextIndex = (int)(assets.size() * currentPercentPlayed);
                nextIndex = Math.max(0, Math.min(nextIndex, assets.size() - 1));
                Asset nextAsset = assets.get(nextIndex);
                // Null entries are skipped, and so are assets already shown or being decoded, so
                // progress within one segment starts no decode.
                if (nextAsset == null || nextAsset == _nextAsset || nextAsset == _currentAsset)
                {
                    return;
                }

                // Start off a background thread to decode the image.
                _nextAsset = nextAsset;
                // Setting _nextAsset marks a decode as in flight, so later progress calls are
                // stored as pending until onDraw consumes the result.
                _executor.execute(_decodeRunnable);

                DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s",
                         isPlaying,
                         currentProgress,
                         maxProgress,
                         _nextAsset.uri);
            }
        }
    };

    /**
     * The asset and the reusable swap Options are taken under the lock, decoding happens outside
     * it so onDraw is not blocked, and the result is published under the lock again. A
     * synchronized run makes overlapping executions of this one runnable wait for each other.
     */
    private final Runnable _decodeRunnable = new Runnable()
            {
                @Override
                public synchronized void run()
                {
                    Asset nextAsset = null;
                    Options options = null;
                    synchronized (_swapLock)
                    {
                        nextAsset = _nextAsset;
                        if (nextAsset == null)
                        {
                            return;
                        }
                        options = _swapOptions;
                        _swapOptions = null;
                    }

                    Options nextOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(_overlay,
                                                                                      _lifecycle.getLifecycleState(),
                                                                                      nextAsset,
                                                                                      options);

                    synchronized (_swapLock)
                    {
                        // If updates were turned off during the decode, the new bitmap is recycled
                        // rather than published, because disabling already cleared the slots.
                        if (_progressUpdatesEnabled)
                        {
                            _nextOptions = nextOptions;
                            // The invalidate leads to onDraw, which swaps the new bitmap into the
                            // current slot.
                            UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
                        }
                        else
                        {
                            if (nextOptions.inBitmap != null)
                            {
                                nextOptions.inBitmap.recycle();
                            }
                        }
                    }
                }
            };

    /**
     * Reused and overwritten in place, so only the most recent progress values survive until the
     * next swap.
     */
    private class PendingProgressUpdate
    {
        public boolean isPlaying;
        public int currentProgress;
        public int maxProgress;
    }
}
