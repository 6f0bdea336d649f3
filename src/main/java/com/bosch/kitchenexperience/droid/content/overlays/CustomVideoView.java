/*
 * Wraps a MediaPlayer in a TextureView with a small state machine that goes UNPREPARED, PREPARING,
 * READY, then PLAYING or PAUSED. prepare() builds the player and starts an asynchronous prepare.
 * The player's callbacks lead into onPlayerPrepared, onPlayerCompleted and onPlayerError, which
 * move _state and notify the listener lists. The Surface lifecycle and the player's lifecycle are
 * separate, so whichever of them arrives second attaches the surface. While PLAYING, a runnable
 * posted on the view polls the position, and onMeasure fits the box to the video's aspect ratio.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

/**
 * Plays a video with a MediaPlayer into a TextureView. The player is created by prepare() (or by
 * play() when unprepared) and released by unprepare() or close(); play and seek requests made
 * before it is ready are carried out once it is. Must be used on the UI thread.
 */
public class CustomVideoView extends TextureView implements TextureView.SurfaceTextureListener
{
    public interface OnErrorListener
    {
        void onError(MediaPlayer mediaPlayer, int what, int extra);
    }

    public interface OnFinishedListener
    {
        void onFinishedPlaying();
    }

    public interface OnReadyListener
    {
        void onReady();
    }

    /**
     * Reports the playback position in milliseconds while playing and after seeks.
     */
    public interface OnProgressListener
    {
        void onProgress(int position);
    }

    public interface OnPlayStateChangeListener
    {
        enum Playing
        {
            YES, NO
        }

        void onPlayStateChange(Playing playing);
    }

    public enum State
    {
        UNPREPARED, PREPARING, READY, PLAYING, PAUSED
    }

    /**
     * Polling period for progress reports while playing, which gives four updates a second.
     */
    private static final int PROGRESS_INTERVAL_MS = 250;

    @Inject SignalFactory _signalFactory;

    /**
     * Copy-on-write lists let a listener remove itself during dispatch without a
     * ConcurrentModificationException, because iteration walks a snapshot; addIfAbsent keeps each
     * listener at most once.
     */
    private final CopyOnWriteArrayList<OnErrorListener> _errorListeners = new CopyOnWriteArrayList<OnErrorListener>();
    private final CopyOnWriteArrayList<OnFinishedListener> _finishedListeners = new CopyOnWriteArrayList<OnFinishedListener>();
    private final CopyOnWriteArrayList<OnReadyListener> _readyListeners = new CopyOnWriteArrayList<OnReadyListener>();
    private final CopyOnWriteArrayList<OnProgressListener> _progressListeners = new CopyOnWriteArrayList<OnProgressListener>();
    private final CopyOnWriteArrayList<OnPlayStateChangeListener> _playStateListeners = new CopyOnWriteArrayList<OnPlayStateChangeListener>();
    private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;

    private Uri _dataUri = null;
    private Dimension _size = null;
    private MediaPlayer _mediaPlayer = null;
    /**
     * Wraps the TextureView's SurfaceTexture; it is null whenever no texture is available, and
     * this class creates and releases it.
     */
    private Surface _surface = null;
    private State _state = State.UNPREPARED;
    /**
     * Set by play() before the player is ready and consumed once by onPlayerPrepared; pause, close
     * and errors clear it so a stale request cannot start playback later.
     */
    private boolean _playWhenReady = false;
    /**
     * Position to seek to once prepared; also the position reported while unprepared.
     */
    private int _pendingSeek = 0;

    /**
     * Each run reports and reposts only while PLAYING, so any state change ends the chain at the
     * next tick even without removeCallbacks.
     */
    private final Runnable _progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (_state == State.PLAYING)
            {
                dispatchProgress(getProgress());
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public CustomVideoView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        // Must come before the signal is created, since _signalFactory stays null until injection.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _creatingMediaPlayerSignal = _signalFactory.createSignal();
        // The view listens to its own texture lifecycle so it can attach the player whenever a
        // surface appears.
        setSurfaceTextureListener(this);
    }

    public void setDataUri(Uri uri)
    {
        _dataUri = uri;
    }

    /**
     * The size the video is shown at, in pixels.
     */
    public void setSize(Dimension size)
    {
        _size = size;
        requestLayout();
    }

    /**
     * Dispatched just before the media player is created.
     */
    public Signal<CustomVideoView> getCreatingMediaPlayerSignal()
    {
        return _creatingMediaPlayerSignal;
    }

    public void addOnReadyListener(OnReadyListener listener)
    {
        _readyListeners.addIfAbsent(listener);
    }

    public void removeOnReadyListener(OnReadyListener listener)
    {
        _readyListeners.remove(listener);
    }

    public void addOnProgressListener(OnProgressListener listener)
    {
        _progressListeners.addIfAbsent(listener);
    }

    public void removeOnProgressListener(OnProgressListener listener)
    {
        _progressListeners.remove(listener);
    }

    public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener)
    {
        _playStateListeners.addIfAbsent(listener);
    }

    public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener)
    {
        _playStateListeners.remove(listener);
    }

    public void addOnFinishedListener(OnFinishedListener listener)
    {
        _finishedListeners.addIfAbsent(listener);
    }

    public void addOnErrorListener(OnErrorListener listener)
    {
        _errorListeners.addIfAbsent(listener);
    }

    public State getState()
    {
        return _state;
    }

    public boolean isPrepared()
    {
        // PREPARING is excluded because the player exists then but its position and duration
        // cannot be read yet.
        return _state == State.READY || _state == State.PLAYING || _state == State.PAUSED;
    }

    public boolean isPlaying()
    {
        return _mediaPlayer != null && isPrepared() && _mediaPlayer.isPlaying();
    }

    /**
     * The playback position in milliseconds.
     */
    public int getProgress()
    {
        // While unprepared this returns the pending seek; after unprepare at 12000 ms, for
        // example, it keeps returning 12000 until a new player is ready.
        return isPrepared() ? _mediaPlayer.getCurrentPosition() : _pendingSeek;
    }

    /**
     * The length of the video in milliseconds, 0 until prepared.
     */
    public int getDuration()
    {
        return isPrepared() ? _mediaPlayer.getDuration() : 0;
    }

    // ------------------------------------------------------------
    // PLAYBACK
    // ------------------------------------------------------------

    /**
     * Creates the media player and starts loading the video; does nothing unless unprepared.
     */
    public void prepare()
    {
        // Repeated calls are ignored, so play() can call this without checking first.
        if (_state != State.UNPREPARED)
        {
            return;
        }
        if (_dataUri == null)
        {
            DpsLog.w(DpsLogCategory.VIDEO, "CustomVideoView.prepare() without a data uri");
            return;
        }

        // Listeners are notified before the new player replaces _mediaPlayer, while the state is
        // still UNPREPARED.
        _creatingMediaPlayerSignal.dispatch(this);

        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // Compares against the current player, so events from a player that was released
                // and replaced are ignored.
                if (mp == _mediaPlayer)
                {
                    onPlayerPrepared();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                if (mp == _mediaPlayer)
                {
                    onPlayerCompleted();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                // Errors are not filtered by identity; onPlayerError decides whether to unprepare
                // or just release. Returning true marks the error handled, so MediaPlayer does not
                // also call the completion listener.
                onPlayerError(mp, what, extra);
                return true;
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
        {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
            {
                // onMeasure reads the video dimensions, so a size change remeasures the view to
                // the new aspect ratio.
                requestLayout();
            }
        });

        // Stored before setDataSource so that on a failure onPlayerError sees the current player
        // and goes through unprepare, which resets the state to UNPREPARED.
        _mediaPlayer = mediaPlayer;
        _state = State.PREPARING;
        try
        {
            mediaPlayer.setDataSource(getContext(), _dataUri);
            // When the texture is not ready yet, onSurfaceTextureAvailable attaches the surface
            // later.
            if (_surface != null)
            {
                mediaPlayer.setSurface(_surface);
            }
            mediaPlayer.prepareAsync();
        }
        catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException e)
        {
            DpsLog.e(DpsLogCategory.VIDEO, e, "CustomVideoView could not open %s", _dataUri);
            // Takes the same path as asynchronous errors: the state returns to UNPREPARED, the
            // queued play is dropped, and the error listeners are told.
            onPlayerError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Releases the media player, keeping the position for the next prepare.
     */
    public void unprepare()
    {
        if (_mediaPlayer == null)
        {
            return;
        }

        final boolean wasPlaying = _state == State.PLAYING;
        if (isPrepared())
        {
            // The position is saved only when prepared; after a release during PREPARING, the
            // earlier _pendingSeek is kept.
            _pendingSeek = _mediaPlayer.getCurrentPosition();
        }
        // Progress ticks stop before the release so the runnable never queries a released player.
        removeCallbacks(_progressRunnable);
        _mediaPlayer.release();
        _mediaPlayer = null;
        _state = State.UNPREPARED;

        if (wasPlaying)
        {
            dispatchPlayState(OnPlayStateChangeListener.Playing.NO);
        }
    }

    /**
     * Releases the media player and drops a pending play request.
     */
    public void close()
    {
        // Cleared before unprepare so that a later prepare() does not start playback on its own.
        _playWhenReady = false;
        unprepare();
    }

    /**
     * Starts or resumes playback, preparing first if needed.
     */
    public void play()
    {
        switch (_state)
        {
            case UNPREPARED:
                _playWhenReady = true;
                prepare();
                break;
            // onPlayerPrepared carries out the request.
            case PREPARING:
                _playWhenReady = true;
                break;
            case READY:
            case PAUSED:
                _mediaPlayer.start();
                setPlaying();
                break;
            // PLAYING needs nothing more.
            default:
                break;
        }
    }

    public void pause()
    {
        // Cleared even when not playing, so pausing during PREPARING cancels the queued start.
        _playWhenReady = false;
        if (_state == State.PLAYING)
        {
            _mediaPlayer.pause();
            _state = State.PAUSED;
            removeCallbacks(_progressRunnable);
            dispatchPlayState(OnPlayStateChangeListener.Playing.NO);
        }
    }

    /**
     * Seeks to position (milliseconds), at once when prepared and otherwise once ready. With
     * notifyProgress the progress listeners hear the new position.
     */
    public void seekTo(int position, boolean notifyProgress)
    {
        // While unprepared, getProgress reports this value at once; seekTo(5000, false) before
        // prepare makes getProgress return 5000 and playback begin there.
        _pendingSeek = position;
        if (isPrepared())
        {
            _mediaPlayer.seekTo(position);
        }
        if (notifyProgress)
        {
            // Reports the requested position rather than reading the player, whose seek may still
            // be in flight.
            dispatchProgress(position);
        }
    }

    private void onPlayerPrepared()
    {
        _state = State.READY;
        // Zero needs no seek, because a freshly prepared player already starts at the beginning.
        if (_pendingSeek > 0)
        {
            _mediaPlayer.seekTo(_pendingSeek);
        }

        // Read and cleared before the listeners run, so a listener that calls play() or pause() is
        // not overridden afterwards by a stale request.
        final boolean start = _playWhenReady;
        _playWhenReady = false;
        if (start)
        {
            _mediaPlayer.start();
        }

        for (OnReadyListener listener : _readyListeners)
        {
            listener.onReady();
        }

        // If a ready listener already called play(), the state is PLAYING and this skips a second
        // YES notice; if it closed the view, the state is UNPREPARED.
        if (start && _state == State.READY)
        {
            setPlaying();
        }
    }

    private void setPlaying()
    {
        _state = State.PLAYING;
        dispatchPlayState(OnPlayStateChangeListener.Playing.YES);
        // Removing the runnable first keeps a single polling chain even when setPlaying runs
        // twice.
        removeCallbacks(_progressRunnable);
        post(_progressRunnable);
    }

    private void onPlayerCompleted()
    {
        removeCallbacks(_progressRunnable);
        final boolean wasPlaying = _state == State.PLAYING;
        // The player stays prepared at its end, and PAUSED lets play() call start(), which on a
        // completed MediaPlayer plays from the beginning.
        _state = State.PAUSED;
        // Sends the final position, because polling stopped before the last tick reached the end.
        dispatchProgress(getProgress());
        if (wasPlaying)
        {
            dispatchPlayState(OnPlayStateChangeListener.Playing.NO);
        }
        for (OnFinishedListener listener : _finishedListeners)
        {
            listener.onFinishedPlaying();
        }
    }

    private void onPlayerError(MediaPlayer mediaPlayer, int what, int extra)
    {
        DpsLog.w(DpsLogCategory.VIDEO, "CustomVideoView error %d/%d for %s", what, extra, _dataUri);
        _playWhenReady = false;
        // An error from the current player goes through unprepare, while a failed player that is
        // no longer current is only released.
        if (mediaPlayer == _mediaPlayer)
        {
            unprepare();
        }
        else if (mediaPlayer != null)
        {
            mediaPlayer.release();
        }
        for (OnErrorListener listener : _errorListeners)
        {
            listener.onError(mediaPlayer, what, extra);
        }
    }

    private void dispatchProgress(int position)
    {
        for (OnProgressListener listener : _progressListeners)
        {
            listener.onProgress(position);
        }
    }

    private void dispatchPlayState(OnPlayStateChangeListener.Playing playing)
    {
        for (OnPlayStateChangeListener listener : _playStateListeners)
        {
            listener.onPlayStateChange(playing);
        }
    }

    // ------------------------------------------------------------
    // SURFACE AND SIZE
    // ------------------------------------------------------------

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
    {
        // A new surface is made for each available texture; onSurfaceTextureDestroyed released the
        // previous one.
        _surface = new Surface(surfaceTexture);
        if (_mediaPlayer != null)
        {
            _mediaPlayer.setSurface(_surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
    {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
    {
        if (_mediaPlayer != null)
        {
            // Detached before the surface is released so the player never renders into a released
            // surface.
            _mediaPlayer.setSurface(null);
        }
        if (_surface != null)
        {
            _surface.release();
            _surface = null;
        }
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
    {
    }

    /**
     * Fills the given size (or the space offered) while keeping the video's aspect ratio.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // With a size set, resolveSize honours it within the spec's limits; without one, the view
        // takes what the parent offers, which is 0 when the spec is UNSPECIFIED.
        int width = _size != null ? resolveSize(_size.width, widthMeasureSpec) : getDefaultSize(0, widthMeasureSpec);
        int height = _size != null ? resolveSize(_size.height, heightMeasureSpec) : getDefaultSize(0, heightMeasureSpec);

        final int videoWidth = isPrepared() ? _mediaPlayer.getVideoWidth() : 0;
        final int videoHeight = isPrepared() ? _mediaPlayer.getVideoHeight() : 0;
        // Until prepared, or while the video dimensions are unknown, the box keeps its measured
        // size.
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0)
        {
            // Compares aspect ratios by cross-multiplying in long to avoid int overflow. A
            // 1920x1080 video in a 1000x1000 box gives 1920000 > 1080000, so height =
            // 1000*1080/1920 = 562. In a 1000x400 box it gives 768000 < 1080000, so width =
            // 400*1920/1080 = 711.
            if ((long) videoWidth * height > (long) width * videoHeight)
            {
                height = (int) ((long) width * videoHeight / videoWidth);
            }
            else
            {
                width = (int) ((long) height * videoWidth / videoHeight);
            }
        }
        setMeasuredDimension(width, height);
    }
}
