// Stand-in for Google Play services' GCM listener service (play-services-gcm, not served by any
// registry), written from DpsGcmListenerService. A push message is an intent with the action
// com.google.android.c2dm.intent.RECEIVE, handed on by GcmReceiver: its "from" extra and the
// remaining extras reach onMessageReceived(from, data), on the thread that starts the service.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service
{
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Called for each push message; the subclass handles it. The default does nothing.
     */
    public void onMessageReceived(String from, Bundle data)
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction()))
        {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            // Runs on the main thread that delivers onStartCommand, unlike Play services, which
            // calls onMessageReceived on a background thread.
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
