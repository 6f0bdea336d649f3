/*
 * Keeps one foreground playable and one background audio playable from playing at once, pausing
 * and releasing whichever one is displaced. Setting a new foreground item stops background audio,
 * and setting new background audio stops the foreground item. The focused fragment's stopped
 * signal also pauses and releases foreground media. While background audio exists, a
 * RemoteControlClient carries its title, subtext and duration, and a listener mirrors its play
 * state there. As a BroadcastReceiver, it pauses audio when output becomes noisy and turns media
 * button releases into background audio service actions.
 */
package com.bosch.kitchenexperience.droid.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.articlemodel.AudioOverlay;
import com.bosch.kitchenexperience.droid.collectionview.CollectionFragment;
import com.bosch.kitchenexperience.droid.collectionview.model.VideoOverlayViewModel;
import com.bosch.kitchenexperience.droid.content.delegates.IPlayable;
import com.bosch.kitchenexperience.droid.content.overlays.AudioPlayable;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manager class responsible for handling content that requires media playback.
 *
 * @see IPlayable
 */
@Singleton
public class MediaPlaybackManager extends BroadcastReceiver
{

    /**
     * Used to start the background audio service and to register or unregister the remote control
     * client.
     */
    @Inject
    MediaUtils _mediaUtils;

    /**
     * Static, so the background audio item is shared by every instance of this class.
     */
    private static AudioPlayable _backgroundAudioPlayable = null;

    /**
     * Set through setFocusContent, and cleared when stopped, when the focus entity changes, or
     * when the activity finishes.
     */
    private IPlayableContent _foregroundPlayable = null;
    /**
     * Created in setBackgroundAudioPlayable while background audio exists, and cleared when that
     * audio is set to null.
     */
    private RemoteControlClient _backgroundAudioRemoteControlClient = null;
    /**
     * The fragment on whose stopped signal _fragmentPausedHandler is currently registered.
     */
    private CollectionFragment _fragment = null;

    private VideoOverlayViewModel _fullscreenVideoOverlay = null;

    /**
     * Attached only to the current background audio item; the identity check ignores late
     * callbacks from a replaced item.
     */
    private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener()
    {
        @Override
        public void onPlayStateChange(IPlayableContent playable,
                com.bosch.kitchenexperience.droid.content.delegates.IPlayable.PlayState state)
        {
            if (_backgroundAudioPlayable != playable)
            {
                return;
            }

            // Restarts the service with the update action so the notification follows each state
            // change.
            _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
            if (_backgroundAudioRemoteControlClient != null)
            {
                // Any state other than PLAYING is shown as paused.
                if (state == IPlayable.PlayState.PLAYING)
                {
                    _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                }
                else
                {
                    _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data)
        {
            // Skips configuration changes such as rotation, and a null activity, so media is not
            // stopped while the activity is recreated.
            if (_fragment.getActivity() != null &&
                    !_fragment.getActivity().isChangingConfigurations())
            {
                if (_foregroundPlayable != null)
                {
                    _foregroundPlayable.getPlayDelegate().pause();
                    // Pause comes before release; the playable stays stored unless the activity is
                    // finishing, so it can take focus again.
                    _foregroundPlayable.getPlayDelegate().release();
                    if (_fragment.getActivity().isFinishing())
                    {
                        // The fragment is going away. Discard the playable as it will never come
                        // into focus again.
                        _foregroundPlayable = null;
                    }
                }
            }
        }
    };

    @Inject
    public MediaPlaybackManager()
    {
        // Injects only when the application object exists; otherwise _mediaUtils stays unset.
        if (MainApplication.getApplication() != null)
        {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }
    }

    /**
     * Setter for the VideoOverlayViewModel used for fullscreen video playback.
     *
     * @param fullscreenVideoOverlay
     */
    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel fullscreenVideoOverlay)
    {
        // These two accessors synchronize on this instance; no other method here does.
        _fullscreenVideoOverlay = fullscreenVideoOverlay;
    }

    /**
     * Getter for the VideoOverlayViewModel used for fullscreen video playback.
     */
    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay()
    {
        return _fullscreenVideoOverlay;
    }

    /**
     * Setter for the foreground media content.
     *
     * @param content   new foreground media content
     * @param fragment  associated fragment being focused
     */
    public void setFocusContent(IPlayableContent content, CollectionFragment fragment)
    {
        // Passing the current content again does nothing, not even the fragment update. Non-null
        // content stops background audio, and the old foreground item is always paused, released
        // and cleared before the new one is stored.
        if (_foregroundPlayable != content)
        {
            stopPlayables(content != null,  // stop background content if given foreground content
                    true);                  // stop foreground content

            _foregroundPlayable = content;
            // Moves the stopped-signal handler to the new fragment, so at most one fragment can
            // pause foreground media; a null fragment leaves it unregistered.
            if (_fragment != fragment)
            {
                if (_fragment != null)
                {
                    // Unregister from the previous Fragment pause signal
                    _fragment.getStoppedSignal().remove(_fragmentPausedHandler);
                }
                _fragment = fragment;
                if (fragment != null)
                {
                    // Register for the Fragment stopped signal so media can automatically stop
                    _fragment.getStoppedSignal().add(_fragmentPausedHandler);
                }
            }
        }
    }

    /**
     * Setter for the background audio content.
     *
     * @param audioPlayable new background audio content
     */
    public void setBackgroundAudioPlayable(AudioPlayable audioPlayable)
    {
        // Replacing background audio always stops the old item, and stops foreground media only
        // when the new item is non-null; passing null stops just the old background audio.
        if (_backgroundAudioPlayable != audioPlayable)
        {
            stopPlayables(true,                     // stop background content
                    audioPlayable != null);         // stop foreground content if given background content

            if (_backgroundAudioPlayable != null)
            {
                // Detaches the listener from the old item so its callbacks no longer drive the
                // remote control state.
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
            }

            _backgroundAudioPlayable = audioPlayable;

            if (_backgroundAudioPlayable != null)
            {
                // Calling the listener right away brings the notification and play state in line
                // with the new item's current state.
                _backgroundAudioPlayable.getPlayDelegate()
                        .setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);

                // to properly set the play/pause state
                _backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable,
                        _backgroundAudioPlayable.getPlayDelegate().getPlayState());
            }
        }

        // Runs on every call, even when the same item is passed again, so the client is registered
        // again and its metadata rewritten.
        if (_backgroundAudioPlayable != null)
        {
            _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);

            // The subtext fills the author, artist and album fields alike.
            String title = _backgroundAudioPlayable.getDisplaySubtext();
            // set the lock screen text fields
            RemoteControlClient.MetadataEditor metadataEditor = _backgroundAudioRemoteControlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                            _backgroundAudioPlayable.getDisplayTitle())
                    .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, title)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, title)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, title)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration());

            metadataEditor.apply();
            _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }
        else if (_backgroundAudioRemoteControlClient != null)
        {
            // With no background audio left, the client is unregistered and the reference dropped.
            _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
            _backgroundAudioRemoteControlClient = null;
        }
    }

    /**
     * Pauses and then releases each selected item; only the foreground field is cleared here, and
     * the caller reassigns the background field.
     */
    private void stopPlayables(boolean stopBackground, boolean stopForeground)
    {
        if (_backgroundAudioPlayable != null && stopBackground)
        {
            // Stop all background audio
            _backgroundAudioPlayable.getPlayDelegate().pause();
            _backgroundAudioPlayable.getPlayDelegate().release();
        }

        if (_foregroundPlayable != null && stopForeground)
        {
            // Stop foreground media which is going out of scope
            _foregroundPlayable.getPlayDelegate().pause();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    /**
     * Getter for the foreground media content.
     */
    public IPlayableContent getFocusContent()
    {
        return _foregroundPlayable;
    }

    /**
     * Getter for the background audio content.
     */
    public AudioPlayable getBackgroundAudioPlayable()
    {
        return _backgroundAudioPlayable;
    }

    /**
     * Unlike the stop paths, calls reset instead of pause before release, then clears the
     * foreground item; background audio is untouched.
     */
    public void onFocusEntityChanged()
    {
        if (_foregroundPlayable != null)
        {
            // Stop foreground media which is going out of scope
            _foregroundPlayable.getPlayDelegate().reset();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    @Override
    public void onReceive(Context mContext, Intent intent)
    {
        String action = intent.getAction();
        // Read for every intent but used only in the media button branch.
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action))
        {
            // On noisy output, foreground media is paused only when it is audio; other foreground
            // playables are left alone.
            if (_foregroundPlayable instanceof AudioPlayable)
            {
                IPlayable playDelegate = _foregroundPlayable.getPlayDelegate();
                AudioOverlay audioOverlay = ((AudioPlayable) _foregroundPlayable).getAudioOverlay();
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. " +
                        "Audio output may have changed. Pausing foreground audio. %s",
                        audioOverlay.id);
                playDelegate.pause();
            }

            // Background audio, when present, is paused whatever the foreground holds.
            if (_backgroundAudioPlayable != null)
            {
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. " +
                        "Audio output may have changed. Pausing background audio. %s",
                        _backgroundAudioPlayable.getAudioOverlay().id);
                _backgroundAudioPlayable.getPlayDelegate().pause();
            }

        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(action) && _backgroundAudioPlayable != null)
        {
            // Media buttons count only while background audio exists, and only on key release, so
            // each press sends one action; a headset hook press sends TOGGLE_BACKGROUND_AUDIO.
            if (keyEvent.getAction() == KeyEvent.ACTION_UP)
            {
                String mediaAction = null;
                switch (keyEvent.getKeyCode())
                {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    mediaAction = "TOGGLE_BACKGROUND_AUDIO";
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    mediaAction = "STOP_BACKGROUND_AUDIO";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    mediaAction = "PAUSE_BACKGROUND_AUDIO";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    mediaAction = "PLAY_BACKGROUND_AUDIO";
                    break;
                default:
                    // For the key presses we don't care about
                    break;
                }
                // Key codes not listed leave mediaAction null, and nothing is sent.
                if (mediaAction != null)
                {
                    _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, mediaAction);
                }
            }
        }
    }
}
