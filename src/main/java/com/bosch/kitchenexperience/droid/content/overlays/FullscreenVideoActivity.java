/*
 * Plays one video overlay full screen. It takes the overlay's view model from MediaPlaybackManager
 * and writes playback state back to it, so the in-article player can pick up where this one
 * stopped. onCreate builds the view and wires the listeners and signal handlers. onStart prepares
 * the video, onReady seeks to the stored position and may autoplay, and onStop saves position and
 * play state and then unprepares. Tracker events follow these transitions, with flags keeping
 * start and stop events from being sent twice, and finishing is deferred to onResume when playback
 * ends while the activity is not resumed.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.analytics.VideoOverlayTracker;
import com.bosch.kitchenexperience.droid.articlemodel.VideoOverlay;
import com.bosch.kitchenexperience.droid.collectionview.model.AbstractContentViewModel;
import com.bosch.kitchenexperience.droid.collectionview.model.VideoOverlayViewModel;
import com.bosch.kitchenexperience.droid.content.MediaPlaybackManager;
import com.bosch.kitchenexperience.droid.content.delegates.IPlayable;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class FullscreenVideoActivity extends DpsActivity implements
		CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnReadyListener {
	@Inject
	ViewFactory _viewFactory;
	@Inject
	MediaPlaybackManager _mediaManager;
	@Inject
	DeviceUtils _deviceUtils;

	private VideoOverlayViewModel _videoViewModel;
	private CustomVideoView _videoView = null;
	private FullscreenCustomVideoControls _videoControls = null;
	private VideoOverlayTracker _tracker;
	/**
	 * True until the first onReady; after that, autoplay happens only when the view model reports
	 * that the video is playing.
	 */
	private boolean _isFirstTimeBeingReady = true;
	/**
	 * Set on each onStart and cleared once a start is reported, so the first play tap after a
	 * start sends trackStart and trackVideoStart.
	 */
	private boolean _needsAnalyticsStartEvent = false;
	/**
	 * Set when playback ends while the activity is not resumed; onResume consumes it with
	 * compareAndSet, so finish runs only once.
	 */
	private final AtomicBoolean _finishOnResume = new AtomicBoolean(false);
	/**
	 * Marks that onFinishedPlaying already sent stop events, so onDestroy does not send them
	 * again.
	 */
	private boolean _stopTracked = false;
	/**
	 * Null until first asked; after that it caches DeviceUtils' answer for the rest of the
	 * activity's life.
	 */
	private Boolean _immersiveModeEnabled = null;

	public FullscreenVideoActivity() {
		// Fills the @Inject fields at construction, so they are ready before onCreate uses them.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_videoViewModel = _mediaManager.getFullscreenVideoOverlay();

		// The activity cannot work without an overlay handed over by the playback manager, so a
		// missing one aborts creation.
		if (_videoViewModel != null) {
			_tracker = (VideoOverlayTracker) _videoViewModel.getTracker();
		} else {
			throw new IllegalStateException(
					"View model did not contain the video overlay");
		}

		_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

		VideoOverlay model = _videoViewModel.model;

		final ViewGroup contentView = _viewFactory.createFullscreenVideoView(this);
		setContentView(contentView);

		_videoView = (CustomVideoView) contentView.findViewById(R.id.videoView);
        _videoView.setDataUri(model.uri);
		_videoView.addOnReadyListener(this);
		_videoView.addOnFinishedListener(this);
		_videoView.addOnErrorListener(this);
		_videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_videoViewModel.model.allowPause) {
					toggleControlVisibility();
				}
			}
		});

		this._videoControls = (FullscreenCustomVideoControls) contentView.findViewById(R.id.videoControls);
		_videoControls.setCustomVideoView(_videoView);
		_videoControls.setVisibility(View.INVISIBLE);
		_videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);

		_videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
		_videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

		// A saved position equal to the position recorded when playback last finished means the
		// video had played to its end. For example, seek 30000 with finished 30000 resets the
		// model before the view is prepared.
		if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {
			_videoViewModel.reset();
		}

		getDeviceFlippedSignal().add(_deviceFlippedHandler);
	}

	@Override
	public void onReady() {
		adjustVideoControlsPositionInImmersiveMode();

		int seekTime = _videoViewModel.getSeekTime();
		_videoView.seekTo(seekTime, true);
		_videoControls.setSeekBarProgress(seekTime);

		// Plays when the model was playing, or on the first ready of a video with playInContext
		// false. The latter reports a start and an in-context video reports a resume. Clearing the
		// start flag keeps the toggle handler from sending a second start.
		if (_videoViewModel.isPlaying()
				|| !_videoViewModel.model.playInContext && _isFirstTimeBeingReady) {
			_needsAnalyticsStartEvent = false;
			if (!_videoViewModel.model.playInContext) {
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
			} else {
				_tracker.trackVideoResume(_videoView.getProgress());
			}
			_videoView.play();
		}

		_isFirstTimeBeingReady = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		adjustVideoControlsPositionInImmersiveMode();
	}

	@Override
	public void onFinishedPlaying() {
		_tracker.trackVideoStop(_videoView.getProgress());
		_tracker.trackStop();
		_stopTracked = true;

		// Recording where playback ended lets a later onCreate recognise the finished video and
		// reset it.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		_videoViewModel.reset();

		// finish is called only while resumed; otherwise it waits for onResume to pick up the
		// flag.
		if (isActivityResumed()) {
			finish();
		} else {
			_finishOnResume.set(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		_needsAnalyticsStartEvent = true;
		// Each start prepares the view again, because onStop always unprepares it.
		_videoView.prepare();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (_finishOnResume.compareAndSet(true, false)) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only when really closing: the model's current playing and seek values are dispatched
		// with YES, so other listeners on the model receive them. onStop stored them with NO.
		if (isFinishing()) {
			_videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, AbstractContentViewModel.DispatchChange.YES);
			_videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, AbstractContentViewModel.DispatchChange.YES);

			// A non-in-context video sends its stop events here, unless onFinishedPlaying already
			// sent them.
			if (!_videoViewModel.model.playInContext && !_stopTracked) {
				_tracker.trackVideoStop(_videoView.getProgress());
				_tracker.trackStop();
			}
		}

		_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
		_videoView.close();
	}

	@Override
	public void finish() {
		super.finish();

		// Zero for both animation resources turns off the closing transition.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent rebuilds the activity, so onCreate reads the current fullscreen overlay
		// again.
		recreate();
	}

	@Override
	public void onError(MediaPlayer mp, int what, int extra) {
		DpsLog.e(DpsLogCategory.VIDEO,
				"An error occured while rendering fullscreen video (what=%d, extra=%d).",
				what, extra);
		// A playback error is treated as the end of playback: stop events, reset, then finish.
		onFinishedPlaying();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final boolean dispatchTouchEvent = super.dispatchTouchEvent(ev);

		// keep the visible controls from hiding while a touch is in progress.
		if (_videoControls.getVisibility() == View.VISIBLE) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				// cancel timer
				_videoControls.setHideTimerEnabled(false);
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				// restart
				_videoControls.setHideTimerEnabled(true);
			}
		}

		return dispatchTouchEvent;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Seek and play state are saved only from a prepared view. Play state keeps the real state
		// on rotation or finishing, but is forced to false when the activity just goes to the
		// background.
		if (_videoView.isPrepared()) {
			_videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);

			if (isChangingConfigurations() || isFinishing()) {
				_videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, AbstractContentViewModel.DispatchChange.NO);
			} else {
				_videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.NO);
			}
		}

		if (_videoView.getState() == CustomVideoView.State.PLAYING) {
			_tracker.trackVideoPause(_videoView.getProgress());
			_videoView.pause();
		}

		_videoView.unprepare();

		// Going to the background ends the tracking session; rotation and finishing skip this
		// step.
		if (!isChangingConfigurations() && !isFinishing()) {
			_tracker.trackVideoStop(_videoView.getProgress());
			_tracker.trackStop();
		}
	}

	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
		@Override
		public void onDispatch(Object sender) {
			// Closes the video and leaves the activity once the model reports that it is no longer
			// playing.
			if (sender != this && !_videoViewModel.isPlaying()) {
				_videoView.close();
				FullscreenVideoActivity.this.finish();
			}
		}
	};

	private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
		@Override
		public void onDispatch(IPlayable.PlayState state) {
			if (state == IPlayable.PlayState.PLAYING) {
				if (_needsAnalyticsStartEvent) {
					_needsAnalyticsStartEvent = false;
					_tracker.trackStart(false);
					_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
				}

				_tracker.trackVideoResume(_videoView.getProgress());
				_videoView.play();
			} else if (state == IPlayable.PlayState.PAUSED) {
				_tracker.trackVideoPause(_videoView.getProgress());
				_videoView.pause();
			} else {
				// The controls are expected to report only PLAYING or PAUSED.
				throw new IllegalArgumentException("Unexpected play state: " + state);
			}
		}
	};

	private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void data) {
			FullscreenVideoActivity.this.finish();
		}
	};

	private void toggleControlVisibility() {
		// Every tap reports a start to the tracker before toggling. The hide timer runs only while
		// the controls are shown.
		_tracker.trackStart(false);
		if (_videoControls.getVisibility() == View.VISIBLE) {
			// hide.
			_videoControls.setHideTimerEnabled(false);
			_videoControls.setVisibility(View.INVISIBLE);
		} else {
			// show
			_videoControls.setVisibility(View.VISIBLE);
			_videoControls.setHideTimerEnabled(true);
		}
	}

	private final Signal.Handler<Void> _deviceFlippedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void data) {
			adjustVideoControlsPositionInImmersiveMode();
		}
	};

	@SuppressLint("NewApi")
	private void adjustVideoControlsPositionInImmersiveMode() {
		if (isImmersiveModeEnabled()) {
			final Point deviceScreenSize = new Point();
			getWindowManager().getDefaultDisplay().getRealSize(deviceScreenSize);

			// Pins the controls to the bottom of the real screen height, then makes room for the
			// soft navigation bar. Example: a real height of 1920, controls 120 high and a bottom
			// bar of 96 give a topMargin of 1920 - 120 - 96 = 1704.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _videoControls.getHeight());
			params.topMargin = deviceScreenSize.y - _videoControls.getHeight();

			switch (_deviceUtils.getSoftNavigationBarPosition(this)) {
			case BOTTOM:
				params.topMargin -= _deviceUtils.getSoftNavigationBarHeightInActivity(this);
				break;
			case RIGHT:
				params.leftMargin = 0;
				params.rightMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(this);
				break;
			case LEFT:
				params.leftMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(this);
				params.rightMargin = 0;
				break;
			}

			_videoControls.setLayoutParams(params);
		}
	}

	private boolean isImmersiveModeEnabled() {
		// Asked once and then cached, since this runs on every ready, configuration change and
		// device flip.
		if (_immersiveModeEnabled == null) {
			_immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled(this);
		}

		return _immersiveModeEnabled;
	}
}
