// Stand-in for Google Play services' GCM broadcast receiver (play-services-gcm, not served by any
// registry). The manifest declares it for com.google.android.c2dm.intent.RECEIVE; it hands each
// intent it gets on to the app's own service that handles the intent's action (the
// GcmListenerService subclass), which turns it into onMessageReceived(from, data).
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

public class GcmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent query = new Intent(intent.getAction()).setPackage(context.getPackageName());
        ResolveInfo service = context.getPackageManager().resolveService(query, 0);
        if (service == null || service.serviceInfo == null)
        {
            Log.w("GcmReceiver", "No service in " + context.getPackageName() + " handles " + intent.getAction());
            return;
        }

        Intent message = new Intent(intent);
        message.setComponent(new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name));
        // Started without holding a wake lock, unlike Play services' GcmReceiver, a
        // WakefulBroadcastReceiver that keeps the device awake for the service.
        context.startService(message);
    }
}
