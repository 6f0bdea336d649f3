/*
 * Collects analytics calls from the app and wraps each one as an AnalyticsEvent. Each event is
 * stamped with the current network state and screen orientation, then posted as a Message to one
 * lazily created AnalyticsEventHandler, which is given this tracker. The tracker also keeps the
 * user's usage-tracking opt-in. A saved preference, the configuration and preview mode decide the
 * default, and a non-cancelable dialog records the user's choice and pushes it through
 * setPrivacyStatus. Callers' metric maps are merged by combineMetrics before sending.
 */
package com.bosch.kitchenexperience.droid.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.provider.Settings;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Visitor;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.articlemodel.parser.OverlayType;
import com.bosch.kitchenexperience.droid.chrome.ChromeAlertDialog;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.AlertUtils;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsTracker {

    /**
     * Kept empty because the injected fields are only set after construction, by the inject
     * adapter.
     */
    @Inject
    public AnalyticsTracker() {
    }

    @Inject
    AlertUtils _alertUtils;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    SettingsService _settingsService;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    DeviceUtils _deviceUtils;

    /**
     * Created on the first sendMessageToLibrary call, not at construction, and reused for every
     * later event.
     */
    private AnalyticsEventHandler _analyticsHandler;
    /**
     * The activity the current _alertDialog was built for, so a repeat request from the same
     * activity reshows that dialog instead of building another.
     */
    private Activity _cachedActivity = null;
    /**
     * Starts false and changes only through setPrivacyStatus, so isOptedIn reports false until
     * that method has run.
     */
    private boolean _optInStatus = false;
    private AlertDialog _alertDialog;
    private boolean _isHandlerInitialized = false;

    /**
     * Guards the check-and-create of _analyticsHandler, so two threads sending their first event
     * cannot each build a handler.
     */
    private final Object _handlerLock = new Object();

    /**
     * True only when all three hold: the ShowOptInDialog setting is true, the app is not in
     * preview, and no choice has been saved. A null setting counts as false. Once the user taps
     * either dialog button, the saved preference is non-null and this returns false.
     */
    public boolean isOptInDialogRequired() {
        Boolean confStatus = _settingsService.getBoolean("Analytics/ShowOptInDialog");

        if (confStatus != null && confStatus && !_settingsService.isPreview()) {
            if (_preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS) == null) {
                //usage tracking has not been set yet and configuration is to show dialog.
                return true;
            }
        }
        return false;


    }

    /**
     * A null argument means no explicit choice: the saved preference wins, and without one,
     * preview builds default to opted out and other builds to opted in. A SET_PRIVACY event
     * carrying the result is sent on every call, even when the value did not change.
     */
    public void setPrivacyStatus(Boolean userHasOptedIn) {
        if (userHasOptedIn == null) {
            //if has not opted in or out yet, default based on type of application
            final Boolean savedOptInStatus = _preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS);

            if (savedOptInStatus == null) {

                if (_settingsService.isPreview()) {
                    _optInStatus = false;
                } else {
                    _optInStatus = true;
                }
            } else {
                _optInStatus = savedOptInStatus;
            }

        } else {
            if (userHasOptedIn) {
                _optInStatus = true;
            } else {
                _optInStatus = false;
            }
        }


        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PRIVACY);
        event.configValue = _optInStatus;
        sendMessageToLibrary(event);
    }

    public boolean isOptedIn() {
        return _optInStatus;
    }

    /**
     * Reuses the existing dialog only for the same activity. For any other activity, the old
     * dialog is dismissed and replaced by one built for the new activity.
     */
    public void showEnableUsageTrackerPrompt(Activity activity) {
        if (_alertDialog != null && activity == _cachedActivity) {
            if (!_alertDialog.isShowing()) {
                _alertDialog.show();
            }
        } else {
            dismissEnableUsageTrackerPrompt();
            ChromeAlertDialog alertBuilder = _alertUtils.createAlertBuilder();
            alertBuilder.setTitle(activity.getResources().getString(R.string.alert_enable_tracking_title));
            alertBuilder.setMessage(activity.getResources().getString(R.string.alert_enable_tracking));
            alertBuilder.setPositiveButton(R.string.alert_allow,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saving before setPrivacyStatus means that later null-argument calls
                            // and isOptInDialogRequired both see this choice.
                            _preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, true);
                            setPrivacyStatus(true);
                        }
                    });

            alertBuilder.setNegativeButton(R.string.alert_do_not_allow,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            _preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, false);
                            setPrivacyStatus(false);
                        }
                    });
            // Back presses and outside taps cannot close the dialog, so it ends through a button
            // or through dismissEnableUsageTrackerPrompt.
            alertBuilder.setCancelable(false);
            _alertDialog = alertBuilder.show();
            _cachedActivity = activity;
        }
    }

    public void dismissEnableUsageTrackerPrompt() {
        if (_alertDialog != null) {
            _alertDialog.dismiss();
            _alertDialog = null;
        }
    }

    /**
     * Tries the Analytics tracking identifier first, then the marketing cloud ID. The result is
     * null when both are unavailable.
     */
    public static String getTrackingIdentifier() {
        String trackingIdentifier = Analytics.getTrackingIdentifier();
        if (trackingIdentifier == null) {
            trackingIdentifier = Visitor.getMarketingCloudId();
        }

        return trackingIdentifier;
    }

    public String getDeviceId() {
        String deviceId;
        // Preflight builds always use the Android ID; other builds use it only when
        // getTrackingIdentifier returns null.
        if (MainApplication.isPreflight()) {
            // For Preflight, the Android ID is used as the tracking identifier.
            deviceId = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } else {
            deviceId = getTrackingIdentifier();
            if (deviceId == null) {
                deviceId = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        }
        return deviceId;
    }

    public void setPushIdentifier(final String pushIdentifier) {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PUSH_IDENTIFIER);
        event.pushIdentifier = pushIdentifier;
        sendMessageToLibrary(event);
    }

    /**
     * When called with no maps, the varargs array is empty, so the event carries an empty map
     * rather than null.
     */
    public void trackAction(String action, Map<String, Object>... data) {
        Map<String, Object> combinedData = combineMetrics(data);
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.ACTION, action, combinedData);
        sendMessageToLibrary(event);
    }

    public void trackState(String action, String pageName, Map<String, Object>... data) {
        Map<String, Object> dataToSend = combineMetrics(data);
        // Both keys get the state name, overwriting any same keys the caller passed.
        dataToSend.put("dps.state", action);
        dataToSend.put("dps.event", action);
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.STATE, action, dataToSend, pageName);
        sendMessageToLibrary(event);
    }

    public void trackMedia(String action, Map<String, Object>... data) {
        Map<String, Object> combinedData = combineMetrics(data);
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.MEDIA, action, combinedData);
        sendMessageToLibrary(event);
    }

    public void trackApplicationLaunched(Context context) {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_LAUNCH);
        event.context = context;
        sendMessageToLibrary(event);
    }

    public void onActivityResume(Activity activity) {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_RESUME);
        event.activity = activity;
        sendMessageToLibrary(event);
    }

    public void onActivityPause() {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_PAUSE);
        sendMessageToLibrary(event);
    }

    public void trackURLClick(String url, UrlDestination destination, Map<String, Object>... data) {
        Map<String, Object> combinedData = combineMetrics(data);
        // combineMetrics returns null only for a null array, so this default map with the
        // application rich type appears only in that case. Otherwise the caller's maps supply any
        // rich type.
        if (combinedData == null) {
            combinedData = new ConcurrentHashMap<>();
            combinedData.put("dps.rich.type", OverlayType.APPLICATION);
        }
        combinedData.put("dps.rich.url", url);
        // The enum itself is stored; its toString gives the label, for example InWebViewer for
        // IN_WEB_VIEWER. ConcurrentHashMap rejects null values, so a null url or destination
        // throws NullPointerException here.
        combinedData.put("dps.rich.destination", destination);
        trackAction("URLClick", combinedData);

    }

    private void sendMessageToLibrary(AnalyticsEvent event) {
        synchronized (_handlerLock) {
            if (!_isHandlerInitialized) {
                _analyticsHandler = new AnalyticsEventHandler(this);
                _isHandlerInitialized = true;
            }
        }
        // Network and orientation are read at send time, not when the handler later processes the
        // message.
        event.addNetwork(_networkUtils.isOnline());
        event.addOrientation(_deviceUtils.getCurrentOrientation());
        if (event.eventData != null) {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s, data:%s", event.type, event.eventName,
                    event.eventData.toString());

        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s with No Data", event.type, event.eventName);
        }
        Message msg = new Message();
        msg.what = 1;
        msg.obj = event;

        _analyticsHandler.sendMessage(msg);
    }

    /**
     * Copies the maps in order into one ConcurrentHashMap, so a later map's value wins on a
     * duplicate key: {a=1} then {a=2} gives {a=2}. A null map in the array, or any null key or
     * value, throws NullPointerException. A null array returns null.
     */
    public static Map<String, Object> combineMetrics(Map<String, Object>... params) {
        Map<String, Object> results = null;
        if (params != null) {
            results = new ConcurrentHashMap<>();
            for (Map<String, Object> param : params) {
                results.putAll(param);
            }
        }

        return results;
    }

    /**
     * Where a clicked URL is opened, reported in the rich destination field by its label.
     */
    public enum UrlDestination {
        IN_APP_VIEWER("InAppViewer"),
        IN_DEVICE_BROWSER("InDeviceBrowser"),
        IN_WEB_VIEWER("InWebViewer");

        private String _destination;

        UrlDestination(String destination) {
            _destination = destination;
        }

        @Override
        public String toString() {
            return _destination;
        }

    }
}
