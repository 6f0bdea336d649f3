/*
 * A framed Android view that shows one video overlay from its view model. It plays the video
 * inline through a CustomVideoView with custom controls, or, when the model's playInContext is
 * false, hands the video to a fullscreen activity. The constructor builds two delegates. The play
 * delegate turns play, pause, release and reset requests into UI-thread calls of this view's
 * private methods of the same names. The lifecycle delegate prepares, unloads and resets the view
 * as it comes near, comes into view, moves far away or loses focus. Inline playback follows the
 * shared view model through seek-time and is-playing signals, which are subscribed only between
 * prepare() and unload(). Start actions, pause and stop actions, and taps all go through the play
 * delegate.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.analytics.OverlayTracker;
import com.bosch.kitchenexperience.droid.analytics.VideoOverlayTracker;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.OnEventOverlayBinding;
import com.bosch.kitchenexperience.droid.articlemodel.OverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.PauseOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.StartOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.StopOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.VideoOverlay;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.controller.WindowLocation;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnDoubleTapListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.model.AbstractContentViewModel;
import com.bosch.kitchenexperience.droid.collectionview.model.VideoOverlayViewModel;
import com.bosch.kitchenexperience.droid.content.IPlayableContent;
import com.bosch.kitchenexperience.droid.content.MediaPlaybackManager;
import com.bosch.kitchenexperience.droid.content.delegates.ContentPlayDelegate;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.content.delegates.IPlayable;
import com.bosch.kitchenexperience.droid.content.overlays.binding.IOverlayActionTarget;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * Implements the CustomVideoView listener interfaces so that, in inline mode, the video view
 * reports finish, ready, error and play-state changes straight to this object.
 */
public class VideoOverlayView extends FrameLayout implements HasOnDoubleTapListener, HasOnGestureListener, IPlayableContent,
        CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener,
        CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnReadyListener, IOverlayView, IOverlayActionTarget{

    /**
     * Filled by inject(this) in the constructor, which runs before initView() and before the
     * delegates are built, since both use these fields.
     */
    @Inject
    ThreadUtils _threadUtils;

    @Inject
    ViewFactory _viewFactory;

    @Inject
    MediaPlaybackManager _mediaManager;

    @Inject
    BackgroundExecutor _executor;

    /**
     * The collection this overlay lives in; it supplies the activity, the fragment used for media
     * focus, and the overlay binding action service.
     */
    private final CollectionContext _collectionContext;

    /**
     * Shared state for this overlay: the authored model plus the playing flag, seek time and
     * finished seek time that fullscreen playback reads and writes too.
     */
    private final VideoOverlayViewModel _videoViewModel;

    // Controls
    private CustomVideoView _videoView = null;
    /**
     * Found in initView whatever the play mode; _videoView is set only for inline playback and
     * otherwise stays null.
     */
    private CustomVideoControls _videoControls = null;
    /**
     * Hidden in initView and by reset(); only playVideo() makes it visible.
     */
    private View _videoContainer = null;

    private final ContentPlayDelegate _playDelegate;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * True between prepare() and unload(). Both onNear and onInView call prepare(), so this keeps
     * the two model handlers from being added twice.
     */
    private boolean _listeningToViewModel = false;

    /**
     * The delegate from the last start action. It gets done() when playback finishes, and cancel()
     * on reset, on error, on a newer start action, or on a play that the action did not start.
     */
    private ExecutionDelegate _currentExecutionDelegate = null;
    // Set when startOverlay() stores a delegate, so the play it requests keeps that delegate.
    private boolean _actionStartPending = false;
    /**
     * Cast from the view model's tracker, so the model must carry a VideoOverlayTracker or the
     * constructor throws ClassCastException.
     */
    private final VideoOverlayTracker _tracker;

    // Whether we have played since the last reset. If not, we need to make sure we start from _videoViewModel.seekTime.
    private boolean _hasPlayedSinceLastReset = false;

    /**
     * The order matters: inject first, then build the views, then the delegates, and only then
     * replay a playing state already held by the model.
     */
    public VideoOverlayView(CollectionContext parent, DynamicContentContext contentContext, VideoOverlayViewModel videoViewModel,
                            SignalFactory signalFactory) {
        super(parent.getActivity());
        _collectionContext = parent;
        _contentContext = contentContext;
        _videoViewModel = videoViewModel;
        // Must come before initView(), which uses _viewFactory, and before the lifecycle delegate,
        // which is handed _executor.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _tracker = (VideoOverlayTracker) _videoViewModel.getTracker();
        initView();

        // Register automation IDs
        if (_videoViewModel.model.contentDescriptionForAutomation != null) {
            setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
        }

        // Each override first runs the base delegate's logic, then posts the matching private
        // method of this view to the UI thread, since requests may come from other threads.
        _playDelegate = new ContentPlayDelegate(this) {

            @Override
            public boolean play() {
                boolean created = super.play();
                boolean worked = false;
                // For fullscreen-only overlays the play is posted even when super.play() returns
                // false, so each request can launch the activity again.
                if (created || !_videoViewModel.model.playInContext) {
                    _threadUtils.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            VideoOverlayView.this.play();
                        }
                    });
                    worked = true;
                }
                // True only when a UI play was posted. The private play() may still do nothing if
                // the lifecycle state is not IN_VIEW when it runs.
                return worked;
            }

            @Override
            public boolean pause() {
                boolean worked = false;
                // Pause is posted only when the base delegate accepts it, so repeated pauses do
                // not repeat the UI work or its tracking.
                if (super.pause()) {
                    _threadUtils.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            VideoOverlayView.this.pause();
                        }
                    });
                    worked = true;
                }
                return worked;
            }

            @Override
            public void release() {
                // Release is posted whatever the base call does; the private release() decides
                // itself whether there is anything to stop.
                super.release();
                _threadUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        VideoOverlayView.this.release();
                    }
                });
            }

            @Override
            public boolean reset() {
                boolean worked = false;
                if (super.reset()) {
                    _threadUtils.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            VideoOverlayView.this.reset();
                        }
                    });
                    worked = true;
                }
                return worked;
            }

            @Override
            public boolean changeVolume(float volume) {
                return super.changeVolume(volume);
            }
        };

        // Built with the model's autoStart flag and delay; onAutoStart below fires when these
        // settings call for it.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _collectionContext.getOverlayBindingActionService(),
                videoViewModel.model.autoStart, videoViewModel.model.autoStartDelay, _collectionContext, _executor, signalFactory) {

            @Override
            public void onNear(int distanceFromView, WindowLocation windowLocation) {
                super.onNear(distanceFromView, windowLocation);
                // Subscribes to the model's signals early, while the view is only near, so inline
                // playback is synced before it appears.
                prepare();
            }

            @Override
            public void onInView() {
                super.onInView();
                // _prevState and _state come from the base delegate. A view is counted only on a
                // real state change, not on every onInView call.
                if (_prevState != _state) {
                    _tracker.trackView();
                }
                prepare();
            }

            @Override
            public void onAutoStart() {
                // Counted as an automatic start (true). The private play() then logs its own
                // manual start (false) when it runs.
                _tracker.trackStart(true);
                getPlayDelegate().play();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                unload();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Reset runs before unload, so tracking stops, the video is rewound and the model
                // is reset before the video view is closed.
                _playDelegate.reset();
                unload();
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker(Object blocker) {
                // While the video plays, visibility blockers are refused and false is returned, so
                // playback keeps its visibility.
                if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
                    return false;
                }
                return super.addVisibilityBlocker(blocker);
            }
        };

        // Replays a playing state already in the model, such as one stored by
        // launchFullScreenActivity(). The posted play still needs IN_VIEW to do anything.
        if (_videoViewModel.isPlaying()) {
            _playDelegate.play();
        }
    }

    private void initView() {

        // A model with no bounds for this orientation returns before any child view is looked up,
        // so all three control fields stay null.
        if (_videoViewModel.model.bounds == null)
        {
            DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
            return;
        }

        // The frame is sized exactly to the model bounds; the same width and height are passed to
        // the video view below.
        FrameLayout.LayoutParams bounds = new FrameLayout.LayoutParams(_videoViewModel.model.bounds.width(), _videoViewModel.model.bounds.height());
        setLayoutParams(bounds);

        _viewFactory.inflateVideoOverlayView(getContext(), this);

        _videoControls = (CustomVideoControls) dpsFindViewById(R.id.videoControls);

        // Only inline overlays get the video view, its URI, the four listener registrations and
        // the control signal handlers. Fullscreen-only overlays keep just the controls and the
        // container.
        if (_videoViewModel.model.playInContext) {
            _videoView = (CustomVideoView) dpsFindViewById(R.id.videoView);
            _videoView.setDataUri(_videoViewModel.model.uri);

            _videoView.addOnFinishedListener(this);
            _videoView.addOnReadyListener(this);
            _videoView.addOnErrorListener(this);
            _videoView.addOnPlayStateChangeListener(this);
            _videoView.setSize(new Dimension(_videoViewModel.model.bounds.width(), _videoViewModel.model.bounds.height()));
            _videoControls.setCustomVideoView(_videoView);

            _videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
            _videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);

            // Each time the video view creates a media player, this view claims media focus
            // through the handler below.
            _videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
        }

        _videoContainer = dpsFindViewById(R.id.videoContainer);
        // Both start invisible. A tap or a start shows the container, and the controls appear only
        // when toggled by a tap.
        _videoContainer.setVisibility(View.INVISIBLE);

        _videoControls.setVisibility(View.INVISIBLE);
    }

    /**
     * When PLAYING is requested and the video sits exactly at the recorded finished position, it
     * is rewound first. For example, a video that finished at 30000 with progress still 30000 is
     * sought to 0, then played. Any state other than PLAYING or PAUSED throws.
     */
    private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(IPlayable.PlayState data) {
            if (data == IPlayable.PlayState.PLAYING) {
                if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime()) {
                    _videoView.seekTo(0, true);
                }
                _playDelegate.play();
            }
            else if (data == IPlayable.PlayState.PAUSED) {
                _playDelegate.pause();
            }
            else {
                throw new IllegalArgumentException("Unexpected play state: " + data);
            }
        }
    };

    private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            launchFullScreenActivity();
        }
    };

    /**
     * Registers this overlay and the collection fragment as the media manager's focus content.
     */
    private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView data) {
            _mediaManager.setFocusContent(VideoOverlayView.this, _collectionContext.getFragment());
        }
    };

    public View dpsFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Does nothing for fullscreen-only overlays or when already subscribed, so it can be called on
     * every near and in-view event.
     */
    private void prepare() {
        if (_videoViewModel.model.playInContext && !_listeningToViewModel) {
            _videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
            _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
            _listeningToViewModel = true;
        }
    }

    /**
     * For inline overlays it always closes the video view; the model handlers are removed only if
     * prepare() added them.
     */
    public void unload() {
        if (_videoViewModel.model.playInContext) {
            _videoView.close();
            if (_listeningToViewModel) {
                _videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
                _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
                _listeningToViewModel = false;
            }
        }
    }

    /**
     * Runs on the UI thread from the play delegate and does nothing unless the overlay is IN_VIEW.
     */
    private void play() {
        IContentLifecycle.LifecycleState state = _lifecycleDelegate.getLifecycleState();
        if (state != IContentLifecycle.LifecycleState.IN_VIEW) {
            return;
        }

        _tracker.trackStart(false);

        // A pending action delegate survives only the one play that startOverlay() requested. The
        // flag is cleared right after, so any later play cancels it.
        if (_currentExecutionDelegate != null && !_actionStartPending) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }
        _actionStartPending = false;

        // Marks that playback began, so onReady() will not seek back to the model's stored seek
        // time.
        _hasPlayedSinceLastReset = true;
        _lifecycleDelegate.manuallyStart();

        if (_videoViewModel.model.playInContext) {
            playVideo();
        } else {
            launchFullScreenActivity();
        }
    }

    /**
     * True only while launchFullScreenActivity() runs; release() checks it and skips stop tracking
     * during the hand-off.
     */
    private boolean _launchingFullScreen = false;
    /**
     * Works out whether fullscreen should autoplay. It starts from the model's flag. A prepared
     * inline video uses its real PLAYING state instead, and fullscreen-only overlays always
     * autoplay. The inline video is paused, media focus is cleared, and the playing flag and
     * seek-bar position are written to the model with DispatchChange.NO, so this view's model
     * handlers are not fired. The model is then given to the media manager before the activity
     * starts.
     */
    private void launchFullScreenActivity() {
        boolean autoPlay = _videoViewModel.isPlaying();
        if (_videoViewModel.model.playInContext) {
            if (_videoView.isPrepared()) {
                autoPlay = _videoView.getState() == CustomVideoView.State.PLAYING;
            }

            _videoView.pause();
        }
        else {
            autoPlay = true;
        }

        _launchingFullScreen = true;
        _mediaManager.setFocusContent(null, null);
        // do not notify the view
        _videoViewModel.setPlaying(autoPlay, _videoView, AbstractContentViewModel.DispatchChange.NO);
        _videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);
        _mediaManager.setFullscreenVideoOverlay(_videoViewModel);

        Activity currentActivity = MainApplication.getCurrentActivity();
        Intent startActivity = new Intent(currentActivity, FullscreenVideoActivity.class);
        // REORDER_TO_FRONT brings an existing FullscreenVideoActivity forward instead of stacking
        // a second one.
        startActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        currentActivity.startActivity(startActivity);

        _launchingFullScreen = false;
    }

    private void playVideo() {
        _videoContainer.setVisibility(View.VISIBLE);
        // An UNPREPARED video is not tracked here; onReady() tracks its start once it is ready and
        // playing. A paused video counts as a resume; any other prepared state counts as a fresh
        // start at the current progress.
        if (_videoView.getState() != CustomVideoView.State.UNPREPARED) {
            if (_videoView.getState() == CustomVideoView.State.PAUSED) {
                _tracker.trackVideoResume(_videoView.getProgress());
            }
            else {
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            }
        }
        _videoView.play();
    }

    private void pause() {
        if (_videoViewModel.model.playInContext) {
            _videoView.pause();
        }
        // The video view is passed as the sender, so this view's own is-playing handler ignores
        // the change, while other listeners on the model are notified.
        _videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.YES);
    }

    /**
     * Stop is tracked only for a prepared video and not during a fullscreen launch; the video view
     * is unprepared either way.
     */
    private void release() {
        if (_videoViewModel.model.playInContext) {
            if (_videoView.getState() != CustomVideoView.State.UNPREPARED) {
                if (!_launchingFullScreen) {
                    _tracker.trackVideoStop(_videoView.getProgress());
                    _tracker.trackStop();
                }
            }

            _videoView.unprepare();
        }
    }

    /**
     * Clears the played flag so the next ready event seeks to the model time again. Stop is
     * tracked only if the video was playing. The video is paused, rewound to 0 and both views
     * hidden before the model itself is reset.
     */
    private void reset() {
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        _hasPlayedSinceLastReset = false;

        if (_videoViewModel.model.playInContext) {
            if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                _tracker.trackVideoStop(_videoView.getProgress());
                _tracker.trackStop();
            }

            _videoView.pause();
            _videoView.seekTo(0, false);
            _videoControls.setVisibility(View.INVISIBLE);
            _videoContainer.setVisibility(View.INVISIBLE);
        }

        _videoViewModel.reset();
    }

    @Override
    public void onFinishedPlaying() {
        if (_videoViewModel.model.playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());
            _tracker.trackStop();
        }

        // Records the end position; the toggle handler and the seek handler compare against it to
        // tell that the video is at its end.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());

        // hideWhenFinishedPlaying rewinds and hides the video through reset; otherwise the video
        // is only paused at its end.
        if (_videoViewModel.model.hideWhenFinishedPlaying) {
            _playDelegate.reset();
        }
        else {
            _playDelegate.pause();
        }

        // A start action finishes only here, when playback ends, unlike pause and stop actions,
        // which finish at once.
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.done();
            _currentExecutionDelegate = null;
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Do nothing; overlays ignore layer type changes.
        return false;
    }

    @Override
    public VideoOverlay getData() {
        return _videoViewModel.model;
    }

    private final DynamicContentContext _contentContext;

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    /**
     * Reports 0 for every lifecycle state.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {

        return 0;
    }

    @Override
    public void onReady() {

        if (_videoViewModel.model.playInContext) {
            // Start is tracked only when the video is READY and already playing; otherwise
            // playVideo() tracks it when play begins.
            if (_videoView.getState() == CustomVideoView.State.READY) {
                if (_videoView.isPlaying()) {
                    _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
                }
            }
        }

        // optimization to not seek if we are starting a video
        // we have not played then have this video model has a seek time.
        if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress()) {
            // Example: the model holds seek time 12000, progress is 0 and nothing has played since
            // the reset, so the video seeks to 12000. Once played, or when already at 12000, no
            // seek happens.
            _videoView.seekTo(_videoViewModel.getSeekTime(), true);
        }
    }

    /**
     * Keeps the inline video in line with seek changes made elsewhere, such as by fullscreen
     * playback.
     */
    private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {

        @Override
        public void onDispatch(CustomVideoView sender) {
            // If this is the video changing
            if (sender == _videoView) return;

            // A seek to the finished position of a video that hides when finished resets the
            // overlay instead of showing its last frame.
            if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime() && _videoViewModel.model.hideWhenFinishedPlaying) {
                _playDelegate.reset();
            }
            else {
                final int seekTime = _videoViewModel.getSeekTime();
                _videoView.seekTo(seekTime, true);
                _videoControls.setSeekBarProgress(seekTime);
            }
        }
    };

    /**
     * Plays only when the model says playing and the overlay is inline; every other case,
     * including fullscreen-only overlays, pauses.
     */
    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {

        @Override
        public void onDispatch(Object sender) {
            // If this is the video changing
            if (sender == _videoView) return;

            if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext) {
                _playDelegate.play();
            }
            else {
                _playDelegate.pause();
            }
        }
    };

    /**
     * Pause and stop are posted to the view's queue, but their delegate gets done() at once,
     * before the posted work runs. A start action's delegate waits for the end of playback. Other
     * action types get neither done() nor cancel().
     */
    @Override
    public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type triggeringEvent) {

        if (action instanceof StartOverlayAction) {
            startOverlay(action, delegate);
        }
        else if (action instanceof PauseOverlayAction) {
            post(new Runnable() {

                @Override
                public void run() {
                    _playDelegate.pause();
                }
            });

            delegate.done();
        }
        else if (action instanceof StopOverlayAction) {
            post(new Runnable() {

                @Override
                public void run() {
                    _playDelegate.reset();
                }
            });

            delegate.done();
        }
    }

    private void startOverlay(OverlayAction action, ExecutionDelegate delegate) {
        // An inline video that is already playing ignores the start; the new delegate is neither
        // stored, finished nor cancelled.
        if (_videoViewModel.model.playInContext && _videoView.isPlaying()) {
            return;
        }
        else {
            if (_currentExecutionDelegate != null) {
                _currentExecutionDelegate.cancel();
            }
            _currentExecutionDelegate = delegate;
            // Makes the play posted below keep this delegate instead of cancelling it.
            _actionStartPending = true;

            post(new Runnable() {

                @Override
                public void run() {
                    _playDelegate.play();
                }
            });
        }
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // The controls' hide timer is paused while a finger is down on visible controls and
            // restarted when it lifts.
            if (_videoControls.getVisibility() == View.VISIBLE) {
                _videoControls.setHideTimerEnabled(false);
            }

            return true;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            if (_videoControls.getVisibility() == View.VISIBLE) {
                _videoControls.setHideTimerEnabled(true);
            }
            return false;
        }

        // Taps are normally handled. Only an inline auto-start video that disallows pausing
        // returns false without acting; other overlays that disallow pausing log a warning and go
        // on. A fullscreen-only overlay, or one not played since reset, plays. Otherwise a tap
        // toggles the controls when showControlsByDefault is set, or else toggles play and pause
        // by the video's real state.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean eventHandled = true;

            boolean canAllowPause = _videoViewModel.model.allowPause;
            if (!canAllowPause) {
                // special case for auto start videos
                boolean isInvalidPropertiesForVideo = !(_videoViewModel.model.playInContext && _videoViewModel.model.autoStart);
                if (isInvalidPropertiesForVideo) {
                    DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
                }
                else {
                    return false;
                }
            }
            if (!_videoViewModel.model.playInContext || !_hasPlayedSinceLastReset) {
                _playDelegate.play();
            }
            else {
                if (!canAllowPause) {
                    // special case for auto start videos
                    // we are toast as we do not support toggle vis + hideWhenFinishedPlaying + allowPause == false
                    boolean isInvalidPropertiesForVideo = !(_videoViewModel.model.playInContext && _videoViewModel.model.autoStart);
                    if (isInvalidPropertiesForVideo) {
                        DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
                    }
                }

                if (_videoViewModel.model.showControlsByDefault) {
                    // Showing or hiding the controls is tracked as a manual start.
                    _tracker.trackStart(false);
                    // Flips the controls between VISIBLE and INVISIBLE; the hide timer is
                    // restarted only when they become visible.
                    _videoControls.setVisibility(_videoControls.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                    if (_videoControls.getVisibility() == View.VISIBLE) {
                        _videoControls.setHideTimerEnabled(true);
                    }
                }
                else {
                    if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                        _playDelegate.pause();
                    }
                    else {
                        _playDelegate.play();
                    }
                }
            }

            return eventHandled;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * The same listener object serves both gesture roles, so single-tap confirmation is handled
     * here too.
     */
    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra, _videoViewModel.model.id);

        // A failed video ends any pending start action with cancel(), not done().
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        // The unload and rewind happen only when the play delegate accepts the pause.
        if (_playDelegate.pause()) {
            unload();
            _videoView.seekTo(0, false);
        }
    }

    @Override
    public OverlayLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    @Override
    public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing data) {
        if (_videoViewModel.model.playInContext) {
            // A NO state pauses the delegate. The pause is tracked only if the video view still
            // reports PLAYING at that moment.
            if (data == CustomVideoView.OnPlayStateChangeListener.Playing.NO) {
                _playDelegate.pause();
                if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                    _tracker.trackVideoPause(_videoView.getProgress());
                }
            }
            else {
                // A YES state resumes through the delegate and is always tracked as a resume at
                // the current progress.
                _playDelegate.play();
                _tracker.trackVideoResume(_videoView.getProgress());
            }
        }
    }

    @Override
    public void onWindowSystemUiVisibilityChanged(int visible) {
        // Workaround for Jelly Bean cause of exiting/returning from full screen mode causes video to freeze
        if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN &&
             _videoView != null &&
             _videoView.isPlaying() &&
             (visible & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
            // Runs only on that exact API level, only when a video view exists and is playing, and
            // only when the fullscreen bit is set in the reported flags. The redraw is posted 400
            // ms later.
            postDelayed(new Runnable() {

                @Override
	             public void run() {
	                DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
	                _videoView.invalidate();
	            }
            }, 400);
        }
    }
}
