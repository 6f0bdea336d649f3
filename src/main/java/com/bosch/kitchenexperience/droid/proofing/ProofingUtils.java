/*
 * Groups the object creation and system-service lookups that ProofingService relies on into one
 * injectable singleton. Every method only constructs or fetches an object and keeps no state of
 * its own.
 */
package com.bosch.kitchenexperience.droid.proofing;

import android.app.NotificationManager;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.support.v4.app.NotificationCompat;

import java.net.ServerSocket;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ProofingUtils {

    @Inject
    public ProofingUtils() {
    }

    /**
     * Each call returns a new runnable, and the caller chooses the thread it runs on.
     */
    public MDnsSocketListenerRunnable createMDnsSocketListenerRunnable(final ServerSocket serverSocket, final String deviceName) {
        return new MDnsSocketListenerRunnable(serverSocket, deviceName);
    }

    public NotificationCompat.Builder createNotificationBuilder(final Context context) {
        return new NotificationCompat.Builder(context);
    }

    /**
     * Each call looks the manager up again through the given context and casts the result.
     */
    public NsdManager getNsdManager(final Context context) {
        return (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    public NotificationManager getNotificationManager(final Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
