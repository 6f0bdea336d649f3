/*
 * Runs a foreground service that mirrors enabled test settings into an ongoing notification. Start
 * intents whose action matches a TestSetting constant set or toggle that setting's boolean
 * preference, keyed by the setting's name field. Every start then rebuilds the notification from
 * PreferencesService. When no setting is enabled the service stops itself, and tapping the
 * notification opens TestActivity.
 */
package com.bosch.kitchenexperience.droid.placeholder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class TestService extends Service {

    @Inject
    PreferencesService _preferencesService;

    private NotificationCompat.Builder _notificationBuilder = null;

    /**
     * Injects _preferencesService from the application graph at construction, before onCreate
     * reads it through updateNotification.
     */
    public TestService() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Sends an intent with no action, so onStartCommand changes no setting, logs it as unhandled
     * and only refreshes the notification, creating the service first if needed.
     */
    public static void updateTestServiceNotification() {
        Intent intent = new Intent();
        intent.setClassName(MainApplication.getAppContext().getPackageName(), TestService.class.getCanonicalName());
        MainApplication.getApplication().startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DpsLog.i(DpsLogCategory.TEST, "Test service %d created.", hashCode());

        // The builder is configured before updateNotification because that method fills in the
        // title, style and intent on this same instance.
        _notificationBuilder = new NotificationCompat.Builder(this);
        _notificationBuilder.setOngoing(true);
        _notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        _notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        _notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        _notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
        _notificationBuilder.setTicker("");

        updateNotification();

        // Uses the same notification ID as the notify call in updateNotification, so later updates
        // replace this foreground notification.
        startForeground(7357, _notificationBuilder.build());
    }

    private void updateNotification() {
        List<String> enabledSettings = new ArrayList<String>();
        for (TestSetting setting : TestSetting.values()) {
            if (_preferencesService.getBoolean(setting.name, false)) {
                enabledSettings.add(setting.toString());
            }
        }

        if (enabledSettings.isEmpty()) {
            DpsLog.i(DpsLogCategory.TEST, "Test service action data is empty. Removing notification.");
            stopSelf();
        } else {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            style.setSummaryText("Test Settings");
            _notificationBuilder.setContentText("Swipe Down...");
            // Example: with FILL_SCREEN, AUTO_APPLY_UPDATE and ENABLE_PDF_RENDER_TIMER enabled,
            // the title is FILL_SCREEN, the other two become inbox lines, and the number shows 3.
            _notificationBuilder.setContentTitle(enabledSettings.get(0));

            for (int idx = 1; idx < enabledSettings.size(); ++idx) {
                style.addLine(enabledSettings.get(idx));
            }

            _notificationBuilder.setStyle(style);
            _notificationBuilder.setNumber(enabledSettings.size());

            Intent intent = new Intent();
            intent.setClassName(MainApplication.getAppContext().getPackageName(), TestActivity.class.getCanonicalName());
            _notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));

            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(7357, _notificationBuilder.build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String data = intent.getDataString();
        DpsLog.i(DpsLogCategory.TEST, "TestService action \"%s\", data \"%s\"", action, data);

        boolean found = false;
        for (TestSetting setting : TestSetting.values()) {
            // Matching uses the enum constant name, while the preference key is the name field;
            // for example, action FILL_SCREEN stores under EnableArticleFillScreen.
            if (setting.toString().equals(action)) {
                boolean previousValue = _preferencesService.getBoolean(setting.name, false);
                // Boolean.parseBoolean gives true only for 'true' ignoring case, and false for any
                // other string. Without data the stored value is toggled, so false becomes true.
                boolean newValue = (data != null) ? Boolean.parseBoolean(data) : !previousValue;
                _preferencesService.setBoolean(setting.name, newValue);
                found = true;
                break;
            }
        }

        if (!found) {
            DpsLog.i(DpsLogCategory.TEST, "Unhandled setting \"%s\"", action);
        }

        updateNotification();

        // Do not have the system recreate the service if it gets killed
        return START_NOT_STICKY;
    }
}
