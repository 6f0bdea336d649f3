/*
 * Plays one audio overlay through a MediaPlayer and exposes playback control as an IPlayable
 * delegate built in the constructor. Each delegate override first asks its ContentPlayDelegate
 * superclass to accept the state change, then acts on the player: play() creates the player and
 * prepares it asynchronously, and onPrepared starts it only if the delegate state is still
 * PLAYING. Audio focus is requested just before starting and abandoned whenever the player is torn
 * down. Focus changes, overlay actions and player completion all feed back into the same delegate.
 * A self-reposting runnable reports position to an optional ProgressListener while audio plays.
 * All delegate calls except changeVolume must run on the main thread.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.articlemodel.AudioOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.OnEventOverlayBinding;
import com.bosch.kitchenexperience.droid.articlemodel.OverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.PauseOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.StartOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.StopOverlayAction;
import com.bosch.kitchenexperience.droid.collectionview.CollectionFragment;
import com.bosch.kitchenexperience.droid.content.IPlayableContent;
import com.bosch.kitchenexperience.droid.content.MediaPlaybackManager;
import com.bosch.kitchenexperience.droid.content.delegates.ContentPlayDelegate;
import com.bosch.kitchenexperience.droid.content.delegates.IPlayable;
import com.bosch.kitchenexperience.droid.content.overlays.binding.IOverlayActionTarget;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.utils.MediaUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.CalledFromWrongThreadException;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

/**
 * A playable piece of audio content.
 * 
 */
public class AudioPlayable implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, IPlayableContent, IOverlayActionTarget {
    /**
     * Null until the first accepted play() and set back to null by release() and reset(), so a
     * non-null value means a live player exists.
     */
    private MediaPlayer _mediaPlayer = null;
    /**
     * Last known position in milliseconds. release() keeps it so the next prepared player resumes
     * there through seekTo in onPrepared, while reset() sets it to 0.
     */
    private int _seekProgress = 0;
    /**
     * Zero until onPrepared reads the clip length, so listeners see 0 before preparation finishes.
     */
    private int _duration = 0;

    /**
     * Used only to shorten the progress update interval for short clips in onPrepared.
     */
    private final int _pauseAssetCount;
    private final ThreadUtils _threadUtils;
    private final MediaUtils _mediaUtils;
    private final AudioManager _audioManager;
    private final MediaPlaybackManager _mediaPlaybackManager;
    private final Article _article;
    private final CollectionFragment _fragment;
    private final AudioOverlay _audioOverlay;
    private final IPlayable _playDelegate;

    private boolean _hasDeviceAudioFocus = false;
    /**
     * Set only in onPrepared and cleared with the player. It guards calls that need a prepared
     * player, such as getCurrentPosition, setVolume and start.
     */
    private boolean _isMediaPlayerPrepared = false;

    private ProgressListener _progressListener = null;
    /**
     * Delay in milliseconds between progress callbacks while playing; onPrepared may lower it.
     */
    private int _progressUpdateInterval = 314;
    /**
     * Reports progress once per run and reposts itself only while the player is playing, so the
     * loop ends by itself on pause, completion or error.
     */
    private final Runnable _progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (_progressListener != null) {
                // Without a prepared player it reports the cached position and duration once and
                // does not repost.
                if (_mediaPlayer == null || !_isMediaPlayerPrepared) {
                    _progressListener.onProgress(false, _seekProgress, _duration);
                } else {
                    boolean isPlaying = false;
                    try {
                        isPlaying = _mediaPlayer.isPlaying();
                        _seekProgress = _mediaPlayer.getCurrentPosition();
                    } catch (IllegalStateException e) {}
                    _progressListener.onProgress(isPlaying, _seekProgress, _duration);
                    if (isPlaying) {
                        _threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
                    }
                }
            }
        }
    };

    public interface ProgressListener {
        public void onProgress(boolean isPlaying, int progress, int duration);
    }

    public AudioPlayable(Article article, AudioOverlay overlay, int pauseAssetCount, ThreadUtils threadUtils, MediaUtils mediaUtils,
            MediaPlaybackManager mediaManager, CollectionFragment fragment) {
        _pauseAssetCount = pauseAssetCount;
        _threadUtils = threadUtils;
        _mediaUtils = mediaUtils;
        _audioManager = _mediaUtils.getAudioManager();
        _mediaPlaybackManager = mediaManager;
        _article = article;
        _fragment = fragment;
        _audioOverlay = overlay;
        // Each override defers to the superclass first; only when that call returns true does the
        // player change. play(), pause(), release() and reset() throw when called off the main
        // thread.
        _playDelegate = new ContentPlayDelegate(this) {
            @Override
            public boolean play() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call play() on main thread");
                }
                if (super.play()) {
                    // First play registers this playable with the playback manager, either as
                    // background audio or as focus content for the fragment, then builds and
                    // prepares the player; the actual start happens later in onPrepared.
                    if (_mediaPlayer == null) {
                        try {
                            DpsLog.d(DpsLogCategory.AUDIO,
                                    "Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s",
                                    _audioOverlay.continuePlayingInBackground, _audioOverlay.id);

                            if (_audioOverlay.continuePlayingInBackground) {
                                _mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
                            } else {
                                _mediaPlaybackManager.setFocusContent(AudioPlayable.this, _fragment);
                            }

                            _mediaPlayer = _mediaUtils.getMediaPlayer();
                            _mediaPlayer.setOnCompletionListener(AudioPlayable.this);
                            _mediaPlayer.setOnErrorListener(AudioPlayable.this);
                            _mediaPlayer.setOnPreparedListener(AudioPlayable.this);
                            _mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
                            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                            // asynchronous prepare, don't block the main thread.
                            _mediaPlayer.prepareAsync();
                        } catch (Exception e) {
                            DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);
                            reset();
                            release();
                        }
                    } else if (_isMediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
                        gainFocusAndStartPlaying();
                    }
                    // Returns true whenever the superclass accepted play, even if player setup
                    // failed and was torn down.
                    return true;
                }
                return false;
            }

            @Override
            public boolean pause() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call pause() on main thread");
                }
                if (super.pause()) {
                    // Only a player that is actually playing is paused; during preparation, the
                    // state change made by super.pause() stops onPrepared from starting playback.
                    if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                        DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
                        _mediaPlayer.pause();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void release() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call release() on main thread");
                }

                super.release();
                if (_mediaPlayer != null) {
                    DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);

                    // The listener is told playback stopped before the player goes away, since the
                    // progress loop will not run again for it.
                    if (_progressListener != null) {
                        _progressListener.onProgress(false, _seekProgress, _duration);
                    }
                    // The position is saved only from a prepared player, so the resume point
                    // survives release.
                    if (_isMediaPlayerPrepared) {
                        _seekProgress = _mediaPlayer.getCurrentPosition();
                    }
                    _mediaPlayer.release();
                    _mediaPlayer = null;
                    _isMediaPlayerPrepared = false;
                    abandonFocus();
                }
            }

            @Override
            public boolean reset() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call reset() on main thread");
                }
                // Progress is zeroed and reported before the superclass check, so the listener
                // sees 0 even when super.reset() returns false.
                _seekProgress = 0;
                if (_progressListener != null) {
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }

                if (super.reset()) {
                    DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);
                    // Unlike release(), the player is discarded without saving its position, so
                    // the next play starts from 0.
                    if (_mediaPlayer != null) {
                        _mediaPlayer.release();
                        _mediaPlayer = null;
                        _isMediaPlayerPrepared = false;
                        abandonFocus();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean changeVolume(float volume) {
                if (super.changeVolume(volume)) {
                    // An unprepared player gets no volume here; onPrepared applies getVolume()
                    // once preparation finishes.
                    if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                        _mediaPlayer.setVolume(volume, volume);
                    }
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * A new non-null listener gets an immediate run of the progress runnable, so it shows the
     * current state right away and, if audio is playing, the reposting loop continues for it.
     */
    public void setProgressListener(ProgressListener listener) {
        _progressListener = listener;
        if (_progressListener != null) {
            // Manually call the runnable to update the progress on the new listener
            _threadUtils.postOnUiThread(_progressRunnable, 0, true);
        }
    }

    public AudioOverlay getAudioOverlay() {
        return _audioOverlay;
    }

    public Article getArticle() {
        return _article;
    }

    /**
     * On a granted focus request it starts the player and restarts the progress loop. On denial it
     * pauses through the delegate so the play state no longer says PLAYING.
     */
    private void gainFocusAndStartPlaying() {
        DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);
        final int result = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            _hasDeviceAudioFocus = true;
            _mediaPlayer.start();
            if (_progressListener != null) {
                _threadUtils.postOnUiThread(_progressRunnable, 0, true);
            }
        } else {
            _playDelegate.pause();
        }
    }

    /**
     * The flag makes this idempotent: focus is abandoned at most once per successful request.
     */
    private void abandonFocus() {
        if (_hasDeviceAudioFocus) {
            _hasDeviceAudioFocus = false;
            _audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Falls back to the overlay id when the article title is null or blank, then trims. For
     * example, "  Soup " gives "Soup" and "   " gives the id.
     */
    public String getDisplayTitle() {
        String articleTitle = _article.getTitle();
        if (articleTitle == null || articleTitle.trim().isEmpty()) {
            articleTitle = _audioOverlay.id;
        }
        return articleTitle.trim();
    }

    public String getDisplaySubtext() {
        return "placeholder subtext";
    }

    public int getDuration() {
        return _duration;
    }

    public int getProgress() {
        return _seekProgress;
    }

    // //////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////
    // / IPlayableContent methods
    // //////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    // //////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////
    // / IOverlayActionTarget methods
    // //////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////

    @Override
    public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type triggeringEvent) {
        // Start maps to play, pause to pause, and stop to reset followed by release; any other
        // action type is ignored.
        if (action instanceof StartOverlayAction) {
            _playDelegate.play();
        } else if (action instanceof PauseOverlayAction) {
            _playDelegate.pause();
        } else if (action instanceof StopOverlayAction) {
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////
    // / MediaPlayer Callback Methods
    // //////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from any player other than the current one are ignored, for example one
        // released before it finished preparing.
        if (mp != null && _mediaPlayer == mp) {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);
            _isMediaPlayerPrepared = true;
            _duration = _mediaPlayer.getDuration();

            // don't update thru our long interval if we have a relatively small clip.
            if (_duration > 0 && _pauseAssetCount > 0) {
                // Integer division in milliseconds, capped at 314. For example, a 10000 ms clip
                // with 20 pause assets gives 10000/20/2 = 250, while with 5 assets it gives 1000,
                // so 314 is used.
                _progressUpdateInterval = Math.min(314, _duration / _pauseAssetCount / 2);
            }

            // restore the cached seek position and volume on the freshly prepared player.
            _mediaPlayer.seekTo(_seekProgress);
            // The volume is taken from the delegate, which changeVolume may have updated while the
            // player was unprepared.
            _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());

            // Playback begins only if the delegate is still PLAYING; a pause or reset during
            // preparation leaves the player prepared but silent.
            switch (_playDelegate.getPlayState()) {
                case PLAYING:
                    gainFocusAndStartPlaying();
                    break;
                default:
                    // not playing, don't perform action.
                    break;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of the clip, reset sets the position back to 0 and release frees the player
        // and focus, so the next play starts fresh from the beginning.
        if (mp != null && _mediaPlayer == mp) {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)", what, extra,
                _audioOverlay.id);
        // Returning false makes MediaPlayer call the completion listener next, so onCompletion
        // resets and releases this playable after an error.
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
        // The device has gained audio focus back.
            case AudioManager.AUDIOFOCUS_GAIN:
                DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);
                // Undoes the ducked volume set on a transient loss.
                _playDelegate.changeVolume(1.0f);
                break;

            // We have lost audio focus for a short time, but it's ok to still play
            // at a low volume. For example, a notification sound might be playing.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s",
                        _audioOverlay.id);
                // Ducks to 20% volume rather than pausing.
                _playDelegate.changeVolume(0.2f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS: // same as AUDIOFOCUS_LOSS_TRANSIENT, but also releases the player.
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
                // Pausing first keeps the play state at paused; release then saves the position
                // and abandons focus, so a later play() resumes where it stopped.
                _playDelegate.pause();
                _playDelegate.release();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
                // The player and focus are kept, so playback can resume from the same prepared
                // player.
                _playDelegate.pause();
                break;

            // we have an unhandled focus change. just ignore it.
            default:
                DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
                break;
        }
    }
}
