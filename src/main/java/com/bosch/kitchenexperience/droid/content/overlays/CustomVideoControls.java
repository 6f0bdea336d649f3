/*
 * Playback overlay for a CustomVideoView, with a play/pause button, a fullscreen button and a seek
 * bar. The constructor first injects its factories from the application graph, then creates two
 * signals, inflates the layout and wires the listeners. The buttons never drive the video
 * directly: they dispatch signals for outside code to act on, and then restart a 4-second timer
 * that hides the overlay. Once setCustomVideoView is called, the video's events flow back: ready
 * sets the seek range and any pending position, progress moves the bar, and play-state changes
 * swap the button icon. Dragging the bar pauses the video, seeks, and resumes only if it was
 * playing.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.content.delegates.IPlayable;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import javax.inject.Inject;

public class CustomVideoControls extends FrameLayout implements SeekBar.OnSeekBarChangeListener,
        CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnProgressListener, CustomVideoView.OnReadyListener {

    @Inject SignalFactory _signalFactory;
    @Inject ViewFactory _viewFactory;

    protected CustomVideoView _videoView;
    /**
     * Position to apply in onReady, saved by setSeekBarProgress; until the video reports its
     * duration, the bar's max may clamp the value.
     */
    private int _seekToWhenReady = 0;
    /**
     * Set only when a drag starts during playback and cleared when it ends, so releasing the bar
     * resumes only a video that was playing before.
     */
    private boolean _wasPlaying;

    /**
     * Posted by setHideTimerEnabled; when it fires, the overlay becomes invisible.
     */
    private Runnable _hideControlsRunnable = new Runnable() {

        @Override
        public void run() {

            setVisibility(INVISIBLE);
        }
    };

    private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
    private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;
    private final SeekBar _seekBar;
    private final ImageView _togglePlayButton;
    private final ImageView _fullscreenButton;

    public CustomVideoControls(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Injection has to come first, because both factory fields stay null until it runs and are
        // used on the next lines.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();

        // The layout must be inflated before the lookups below; otherwise findViewById returns
        // null and setting the listeners throws.
        _viewFactory.inflateVideoControls(getContext(), this);

        _togglePlayButton = (ImageView)dpsFindViewById(R.id.buttonTogglePlay);
        _togglePlayButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clicks before a video view is attached are ignored. The request is the opposite
                // of the current state (a playing video asks for PAUSED), and the icon changes
                // later in onPlayStateChange.
                if (_videoView != null) {

                    if (_videoView.isPlaying()) {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
                    } else {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
                    }

                    setHideTimerEnabled(true);
                }
            }
        });

        _fullscreenButton = (ImageView)dpsFindViewById(R.id.buttonFullscreen);
        _fullscreenButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The signal carries Void, so null is the only payload.
                _fullscreenClickedSignal.dispatch(null);
                setHideTimerEnabled(true);
            }
        });

        _seekBar = (SeekBar)dpsFindViewById(R.id.seekBar);
        _seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Detaching from the previous view stops it from updating these controls. The argument must be
     * non-null, because listeners are added without a check.
     */
    public void setCustomVideoView(CustomVideoView customVideoView) {
        if (this._videoView != null) {
            this._videoView.removeOnReadyListener(this);
            this._videoView.removeOnProgressListener(this);
            this._videoView.removeOnPlayStateChangeListener(this);
        }

        this._videoView = customVideoView;

        this._videoView.addOnReadyListener(this);
        this._videoView.addOnProgressListener(this);
        this._videoView.addOnPlayStateChangeListener(this);
    }

    public int getSeekBarProgress() {

        return _seekBar.getProgress();
    }

    public void setSeekBarProgress(int value) {

        _seekToWhenReady = value;
        _seekBar.setProgress(value);
    }

    /**
     * Nothing happens while the overlay is not visible. Removing before posting keeps at most one
     * pending hide, so each call restarts the full 4000 ms delay.
     */
    public void setHideTimerEnabled(boolean enabled) {

        if (getVisibility() == VISIBLE) {
            if (enabled) {
                removeCallbacks(_hideControlsRunnable);
                postDelayed(_hideControlsRunnable, 4000);
            } else {
                removeCallbacks(_hideControlsRunnable);
            }
        }
    }

    void setFullscreenState(FullscreenState state) {

        if (state == null) {
            throw new IllegalArgumentException("State must be non-null!");
        }

        if (state == FullscreenState.YES) {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_collapse));
        } else {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_expand));
        }
    }

    Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
        return _togglePlayClickedSignal;
    }

    Signal<Void> getFullscreenClickedSignal() {
        return _fullscreenClickedSignal;
    }

    public View dpsFindViewById(int resourceId) {
        return findViewById(resourceId);
    }

    @Override
    public void onReady() {

        // Setting max to the duration puts bar progress in the same units as the positions passed
        // to seekTo and reported by onProgress.
        if (_videoView != null) {

            _seekBar.setMax(_videoView.getDuration());
            _seekBar.setProgress(_seekToWhenReady);
        }
    }

    @Override
    public void onProgress(int position) {

        // A programmatic setProgress reaches onProgressChanged with fromUser false, so playback
        // updates do not trigger a seek back into the video.
        _seekBar.setProgress(position);
    }

    @Override
    public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playing) {

        Resources resources = getResources();
        if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.YES) {
            _togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.ic_media_pause));
        } else {
            _togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.ic_media_play));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (_videoView != null) {
            // Only user drags seek; each one also restarts the hide timer, which keeps the
            // controls visible while the user scrubs.
            if (fromUser) {
                _videoView.seekTo(_seekBar.getProgress(), true);
                setHideTimerEnabled(true);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        if (_videoView != null) {

            // This only ever sets the flag to true; clearing it is left to onStopTrackingTouch.
            if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                _wasPlaying = true;
            }

            // The video is paused even when it was not playing, so seeking happens against a still
            // video.
            _videoView.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        if (_videoView != null) {

            if (_wasPlaying) {
                _videoView.play();
            }

            _wasPlaying = false;
        }
    }

    public enum FullscreenState {
        YES,
        NO,
    }
}
