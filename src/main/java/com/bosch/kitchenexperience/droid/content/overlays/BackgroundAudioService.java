/*
 * Runs as a started foreground service that shows a notification for the audio playable the
 * MediaPlaybackManager holds as background audio. Each start command first rereads that playable
 * and rebuilds the notification. It then maps the intent action onto the playable's IPlayable
 * delegate to play, pause, toggle, stop or refresh the play/pause icon. The notification's buttons
 * send intents back to this same service. When no background playable is set, or the delegate has
 * been reset, the service stops itself.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.content.MediaPlaybackManager;
import com.bosch.kitchenexperience.droid.content.delegates.IPlayable;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

import javax.inject.Inject;

/**
 * In charge of policing the background audio service.
 */
public class BackgroundAudioService extends Service {
    /**
     * Package and class name used to address the notification's intents back to this service.
     */
    public final static String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
    public final static String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();

    @Inject MediaPlaybackManager _mediaPlaybackManager;
    @Inject OverlayFactory _overlayFactory;

    /**
     * Refreshed from the playback manager on every start command, so it follows whichever playable
     * is currently registered.
     */
    private AudioPlayable _playable = null;
    private RemoteViews _remoteView = null;
    private NotificationCompat.Builder _builder = null;

    @Override
    public void onCreate() {
        // Injection must run before anything below uses _overlayFactory or _mediaPlaybackManager.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _remoteView = _overlayFactory.getViewForAudioNotification();
        _remoteView.setImageViewResource(R.id.audio_notification_icon, R.drawable.ic_launcher);

        _builder = _overlayFactory.getBuilderForAudioNotification(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _builder.setSmallIcon(R.drawable.ic_action_play);
        } else {
            _builder.setSmallIcon(R.drawable.ic_media_play);
        }
        // An ongoing notification cannot be swiped away; the close button sends
        // STOP_BACKGROUND_AUDIO instead.
        _builder.setOngoing(true);
        _builder.setContent(_remoteView);
        _builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        updatePlayable();
    }

    /**
     * With no background playable it stops the service. Otherwise it fills the notification text,
     * wires the play/pause and close buttons to service intents carrying the playable's URI, and
     * enters the foreground.
     */
    private void updatePlayable() {
        _playable = _mediaPlaybackManager.getBackgroundAudioPlayable();
        if (_playable == null) {
            DpsLog.d(DpsLogCategory.AUDIO, "Background audio playable is null. Will not display notification.");
            stopSelf();
        } else {
            String title = _playable.getDisplayTitle();
            _builder.setTicker(title);
            _remoteView.setTextViewText(R.id.audio_notification_article_title, title);
            _remoteView.setTextViewText(R.id.audio_notification_publication_title, _playable.getDisplaySubtext());

            // Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT, but their actions
            // differ, so Android keeps them as two distinct PendingIntents rather than one
            // overwriting the other.
            Intent intent = new Intent("TOGGLE_BACKGROUND_AUDIO");
            intent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            intent.setClassName(PACKAGE_NAME, CLASS_NAME);
            _remoteView.setOnClickPendingIntent(R.id.audio_notification_play_pause,
                    PendingIntent.getService(MainApplication.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            intent = new Intent("STOP_BACKGROUND_AUDIO");
            intent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            intent.setClassName(PACKAGE_NAME, CLASS_NAME);
            _remoteView.setOnClickPendingIntent(R.id.audio_notification_close,
                    PendingIntent.getService(MainApplication.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Notification id 11 is shared with updatePlayState, so each call replaces the same
            // notification instead of adding one.
            startForeground(11, _builder.build());
        }
    }

    private void updatePlayState() {
        // The button shows the action that is available: play while paused, pause while playing.
        // RESET stops the service and skips the repost. Any other state reposts the notification
        // unchanged.
        switch (_playable.getPlayDelegate().getPlayState()) {
            case PAUSED:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_action_play);
                } else {
                    _remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_media_play);
                }
                break;
            case RESET:
                stopSelf();
                return;
            case PLAYING:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_action_pause);
                } else {
                    _remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_media_pause);
                }
                break;
        }
        startForeground(11, _builder.build());
    }

    /**
     * Any action not handled below, including the null action of a sticky restart, only refreshes
     * the notification through updatePlayable.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart delivers a null intent
        String action = intent != null ? intent.getAction() : null;
        updatePlayable();
        if (_playable != null) {
            IPlayable delegate = _playable.getPlayDelegate();
            if ("TOGGLE_BACKGROUND_AUDIO".equals(action)) {
                // A reset delegate has nothing to toggle, so the service stops instead.
                switch (delegate.getPlayState()) {
                    case PAUSED:
                        delegate.play();
                        break;
                    case PLAYING:
                        delegate.pause();
                        break;
                    case RESET:
                        stopSelf();
                        break;
                }
            } else if ("PLAY_BACKGROUND_AUDIO".equals(action)) {
                delegate.play();
            } else if ("PAUSE_BACKGROUND_AUDIO".equals(action)) {
                delegate.pause();
            } else if ("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(action)) {
                updatePlayState();
            } else if ("STOP_BACKGROUND_AUDIO".equals(action)) {
                // Clearing the manager's background playable means a later start command finds
                // none and stops at once.
                delegate.reset();
                _mediaPlaybackManager.setBackgroundAudioPlayable(null);
                stopSelf();
            }
        }
        // After the process is killed, Android may restart the service with a null intent;
        // updatePlayable then decides whether it keeps running.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }
}
