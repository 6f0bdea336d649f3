/*
 * Wraps the system AudioManager to route media-button events to a broadcast receiver, register and
 * unregister remote control clients, hand out new MediaPlayer instances and start the background
 * audio service. The AudioManager is fetched once from the application context and reused by every
 * method. registerRemoteControlClient first registers the receiver for media buttons, then builds
 * a client whose pending intent targets that same receiver component.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.content.overlays.AudioPlayable;
import com.bosch.kitchenexperience.droid.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils
{
	private final AudioManager _audioManager;
	
	@Inject
	public MediaUtils()
	{
		_audioManager = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
	}
	
	public void registerMediaButtonEventReceiver(BroadcastReceiver receiver)
	{
		// The component pairs the application's package with the receiver's runtime class name, so
		// only the class is registered, not this receiver instance.
		ComponentName mediaEvent = new ComponentName(MainApplication.getAppContext().getPackageName(), receiver.getClass().getName());
		_audioManager.registerMediaButtonEventReceiver(mediaEvent);
	}
	
	public RemoteControlClient registerRemoteControlClient(BroadcastReceiver receiver)
	{	
		registerMediaButtonEventReceiver(receiver);

		// The remote control client gets a PendingIntent for media button events, aimed at the
		// receiver's component.
		ComponentName mediaEvent = new ComponentName(MainApplication.getAppContext().getPackageName(), receiver.getClass().getName());
		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent(mediaEvent);

		// Request code and flags are both 0, so repeated calls for the same receiver class resolve
		// to an equivalent PendingIntent.
		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, mediaButtonIntent, 0);
		RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);
		
		_audioManager.registerRemoteControlClient(remoteControlClient);
		remoteControlClient.setTransportControlFlags(
				RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
				RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
				RemoteControlClient.FLAG_KEY_MEDIA_STOP);

		return remoteControlClient;
	}
	
	public void unregisterRemoteControlClient(RemoteControlClient remoteControlClient)
	{
		_audioManager.unregisterRemoteControlClient(remoteControlClient);
	}

	public AudioManager getAudioManager()
	{
		return _audioManager;
	}

	public MediaPlayer getMediaPlayer()
	{
		// Returns a new player on every call; the caller owns it and must release it.
		return new MediaPlayer();
	}

	//Creates an intent for the BackgroundAudioService and starts it with the given action
	public void startBackgroundAudioService(AudioPlayable audioPlayable, String action)
	{
		Intent intent = new Intent(action);
		// String.valueOf turns a null uri into the text "null" rather than throwing.
		intent.putExtra("playable_uri", String.valueOf(audioPlayable.getAudioOverlay().uri));
		intent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
		MainApplication.getAppContext().startService(intent);
	}
}
