/*
 * Android foreground service that advertises the device on the local network for proofing. An
 * enable action opens a server socket on a free port, runs MDnsSocketListenerRunnable on the
 * background executor, and registers that port through NSD as a DNS-SD service. A disable action
 * unregisters the service, closes the socket so the listener's loop ends, and stops the service.
 * Progress actions toggle an indeterminate spinner on the ongoing notification. A non-null
 * registration listener marks "running", so start and stop calls are expected to alternate.
 */
package com.bosch.kitchenexperience.droid.proofing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdManager.RegistrationListener;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;

public class ProofingService extends Service {

    /**
     * Evaluated when the class loads, so the application context must already exist by then.
     */
    final static String PACKAGE_NAME = MainApplication.getAppContext().getPackageName();

    final static String CANONICAL_CLASS_NAME = ProofingService.class.getCanonicalName();

    /**
     * Static and shared by all instances, filled by ProofingService$$StaticInjection; onCreate and
     * the action handlers need it to be set first.
     */
    @Inject
    static ProofingUtils _proofingUtils;

    /**
     * Fixed at construction, so a running listener keeps answering with this name even if the
     * device name changes later.
     */
    private final String _deviceName;

    final private static Set<Object> _enableProofingCallers = Collections.newSetFromMap(new WeakHashMap<>());

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    BackgroundExecutor _executor;

    private NotificationCompat.Builder _notificationBuilder = null;

    /**
     * Non-null exactly while a registration is active; both start and stop use it as their guard.
     */
    private RegistrationListener _registrationListener = null;

    /**
     * Kept so stopMDnsService can close it, which is what ends the listener thread's accept loop.
     */
    private ServerSocket _serverSocket = null;


    public ProofingService() {
        // Field injection must happen before the next line reads _deviceUtils; otherwise that
        // field is still null.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        this._deviceName = this._deviceUtils.getDeviceReadableName();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DpsLog.i(DpsLogCategory.PROOFING, "Proofing service %d created.", this.hashCode());

        // The builder is kept so the progress actions can rebuild and repost the same
        // notification.
        this._notificationBuilder = _proofingUtils.createNotificationBuilder(this);
        this._notificationBuilder.setOngoing(true);
        this._notificationBuilder.setContentTitle(this.getResources().getString(R.string.proofing_notification_title));
        this._notificationBuilder.setContentText(this.getResources().getString(R.string.proofing_notification_subtext));
        this._notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        this._notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // The activity that will show when the user touches the notification
        final Intent intent = new Intent();
        intent.setClassName(PACKAGE_NAME, ProofingActivity.class.getCanonicalName());

        this._notificationBuilder.setContentIntent(PendingIntent.getActivity(this.getApplicationContext(),
                0, intent, 0));

        // Keep the service running in the background.
        startForeground(40083, this._notificationBuilder.build());
    }

    private void startMDnsService() {
        if (this._registrationListener != null) {
            DpsLog.w(DpsLogCategory.PROOFING, "Tried starting mDNS service before stopping previous service.");
            return;
        }

        try {
            // Bind to a port for pre-flight mDNS service to connect and pass data
            final ServerSocket socket = new ServerSocket(0);
            this._serverSocket = socket;
            final int port = socket.getLocalPort();

            // Start listening for client socket connections
            final Runnable epsCommandRunnable = _proofingUtils.createMDnsSocketListenerRunnable(socket, this._deviceName);
            // The listener blocks in accept, so it runs on the executor rather than the service's
            // main thread.
            this._executor.execute(epsCommandRunnable);

            // Allow clients to discover the service through mDNS
            this._registrationListener = startMDnsService(port);
        } catch (final IOException ex) {
            DpsLog.e(DpsLogCategory.PROOFING, ex, "Failed to start mDNS service");
        }
    }

    /**
     * registerService is asynchronous; success or failure only shows up as log lines from the
     * callbacks. The returned listener is the handle needed to unregister later.
     */
    private RegistrationListener startMDnsService(final int port) {
        // Register a preflight mDNS service

        final NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName("DPS Preflight");
        service.setServiceType("_http._tcp.");
        service.setPort(port);

        final RegistrationListener registrationListener = new RegistrationListener() {

            @Override
            public void onServiceUnregistered(final NsdServiceInfo NsdServiceInfo) {
                DpsLog.i(DpsLogCategory.PROOFING, "Un-Registration Succeeded!");
            }

            @Override
            public void onUnregistrationFailed(final NsdServiceInfo serviceInfo, final int errorCode) {
                DpsLog.e(DpsLogCategory.PROOFING, "Un-Registration Failed: %d", errorCode);
            }

            @Override
            public void onServiceRegistered(final NsdServiceInfo NsdServiceInfo) {
                DpsLog.i(DpsLogCategory.PROOFING, "Registration Succeeded!");
            }

            @Override
            public void onRegistrationFailed(final NsdServiceInfo serviceInfo, final int errorCode) {
                DpsLog.e(DpsLogCategory.PROOFING, "Registration Failed: %d", errorCode);
            }
        };

        _proofingUtils.getNsdManager(this)
                .registerService(service, NsdManager.PROTOCOL_DNS_SD, registrationListener);

        return registrationListener;
    }

    private void stopMDnsService() {
        if (this._registrationListener == null) {
            DpsLog.w(DpsLogCategory.PROOFING, "Stopping mDNS service when a service was not started.");
            return;
        }

        final NsdManager nsdManager = _proofingUtils.getNsdManager(this);
        nsdManager.unregisterService(this._registrationListener);
        // Cleared before closing, so a later enable can start again even if close throws.
        this._registrationListener = null;
        try {
            // This ends the listener's accept loop, but a client that is already connected keeps
            // its own socket until it disconnects.
            this._serverSocket.close();
        } catch (final IOException ex) {
            DpsLog.e(DpsLogCategory.PROOFING, ex);
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        DpsLog.d(DpsLogCategory.PROOFING, "Proofing service %d received action %s", this.hashCode(), action);

        if ("dps.action.ENABLE_PROOFING".equals(action)) {
            startMDnsService();
        } else if ("dps.action.DISABLE_PROOFING".equals(action)) {
            stopMDnsService();
            // stopSelf also takes down the foreground notification together with the service.
            this.stopSelf();
        } else if ("dps.action.ENABLE_PROOFING_PROGRESS".equals(action)) {
            // We'll show a spinner on the notification which allows the user to see that we're processing in background
            this._notificationBuilder.setProgress(0, 0, true);

            // Refresh notification
            final NotificationManager notificationManager = _proofingUtils.getNotificationManager(this);
            notificationManager.notify(40083, this._notificationBuilder.build());
        } else if ("dps.action.DISABLE_PROOFING_PROGRESS".equals(action)) {
            // Indeterminate false with a max of 0 removes the progress bar from the notification.
            this._notificationBuilder.setProgress(0, 0, false);
            final NotificationManager notificationManager = _proofingUtils.getNotificationManager(this);
            notificationManager.notify(40083, this._notificationBuilder.build());
        } else {
            DpsLog.e(DpsLogCategory.PROOFING, "Unhandled intent action: %s",
                    action);
        }

        // Should the process be killed, the system does not recreate the service until a new start
        // intent arrives, so the registration is not restored on its own.
        return START_NOT_STICKY;
    }
}
