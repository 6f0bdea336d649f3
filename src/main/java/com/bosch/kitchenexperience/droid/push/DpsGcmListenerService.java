/*
 * Turns each incoming GCM message into a status-bar notification that opens CollectionActivity,
 * but only when PushService reports the user as opted in. onMessageReceived logs the sender and
 * payload, checks the opt-in, and hands the payload Bundle to sendNotification, which tags it as
 * push-sourced and wraps it in a PendingIntent.
 */
package com.bosch.kitchenexperience.droid.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.google.android.gms.gcm.GcmListenerService;

import javax.inject.Inject;

/**
 * Listener to receive push notifications.
 *
 */
public class DpsGcmListenerService extends GcmListenerService
{
    // Injected Instance Variables **************************************************

    @Inject
    PushService _pushService;
    
    //Constants ********************************************************************* 
    public static String INTENT_SOURCE = "dpsIntentSource";
    public static String PUSH = "push"; 

    // Constructor Methods **********************************************************

    public DpsGcmListenerService()
    {
        super();
        // Android instantiates services itself through this constructor, so the app graph is asked
        // here to fill _pushService before any message arrives.
        MainApplication.getApplication().getApplicationGraph().inject(this);        
    }
    
    // GcmListenerService Methods ***************************************************

    /**
     * Called when GCM message is received.
     */
    @Override
    public void onMessageReceived(final String from, final Bundle data)
    {
        String message = data.getString("message");
        // The "NULL" fallback only feeds the log line; a missing "message" key gives null, which
        // is still passed on to the notification.
        String adbId = data.getString("adb_m_id", "NULL");
        
        DpsLog.d(DpsLogCategory.PUSH, "From: %s", from);
        DpsLog.d(DpsLogCategory.PUSH, "Message: %s", message);        
        DpsLog.d(DpsLogCategory.PUSH, "adb_m_id : %s", adbId);        

        // On the first call isUserOptedIn loads the saved push preference, which can also start
        // GCM registration.
        if(_pushService.isUserOptedIn())
        {
            sendNotification(message, data);
        }
    }
    
	// Private Utility Methods ******************************************************

	/**
	 * Create and send notification to notification bar.
	 * 
	 * @param message - message from GCM
	 * @param data - extra data from GCM
	 */
    private void sendNotification(final String message, final Bundle data)
    {
        Intent intent = new Intent(this, CollectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tags the received Bundle itself before it is copied into the intent, so the tag travels
        // with all the GCM extras.
        data.putString(INTENT_SOURCE, PUSH);

        intent.putExtras(data);
        PendingIntent pendingIntent;

        // Request code 0 on the same target means the same PendingIntent is reused;
        // FLAG_UPDATE_CURRENT swaps in the newest extras and FLAG_ONE_SHOT lets it fire once.
        pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_announcement_white)              
        .setContentTitle(getString(R.string.homeScreenTitle))
        .setContentText(message)
        .setAutoCancel(true)
        .setSound(defaultSoundUri)
        .setContentIntent(pendingIntent)
        // Lets long messages wrap instead of being cut off.
        .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Fixed id 0 makes every new push replace the previous notification instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }  
}
