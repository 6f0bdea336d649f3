// Stand-in for the Adobe Mobile SDK's configuration (the served jar may not be used), written from
// AnalyticsEventHandler. It keeps the privacy status (UNKNOWN until set; stored in the app's
// private preferences "adobe_mobile", which setContext reads back, so it outlives the process) and
// the push identifier and a tracking identifier made once per install; lifecycle calls are recorded like hits (see Analytics). Nothing is sent.
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;

public final class Config
{
    private static final String PRIVACY_STATUS_KEY = "privacyStatus";
    private static final String TRACKING_IDENTIFIER_KEY = "trackingIdentifier";

    private static SharedPreferences _preferences;
    private static MobilePrivacyStatus _privacyStatus;
    private static String _pushIdentifier;
    private static String _trackingIdentifier;

    private Config()
    {
    }

    public static synchronized void setContext(Context context)
    {
        // No ADBMobileConfig.json is read from the app's assets, unlike the Adobe SDK, so no
        // configured default privacy status or server settings apply; only a status saved earlier
        // by setPrivacyStatus is loaded.
        _preferences = context.getApplicationContext().getSharedPreferences("adobe_mobile", Context.MODE_PRIVATE);
        String stored = _preferences.getString(PRIVACY_STATUS_KEY, null);
        _privacyStatus = stored != null ? MobilePrivacyStatus.valueOf(stored) : null;
    }

    /**
     * The notification icon of messages this SDK would show; the stand-in shows none.
     */
    public static void setSmallIconResourceId(int resourceId)
    {
    }

    public static synchronized MobilePrivacyStatus getPrivacyStatus()
    {
        return _privacyStatus != null ? _privacyStatus : MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN;
    }

    /**
     * Writes with commit, on the caller's thread: an apply made while this class is locked would
     * wait for queued disk work that a finished app (an earlier test) never runs.
     */
    public static synchronized void setPrivacyStatus(MobilePrivacyStatus status)
    {
        _privacyStatus = status;
        if (_preferences != null)
        {
            _preferences.edit().putString(PRIVACY_STATUS_KEY, status.name()).commit();
        }
    }

    /**
     * The stand-in writes no log of its own.
     */
    public static void setDebugLogging(Boolean debugLogging)
    {
    }

    public static synchronized void setPushIdentifier(String pushIdentifier)
    {
        _pushIdentifier = pushIdentifier;
    }

    public static synchronized String getPushIdentifier()
    {
        return _pushIdentifier;
    }

    /**
     * One random identifier per install, made on first use and kept with the privacy status.
     */
    static synchronized String getTrackingIdentifier()
    {
        if (_trackingIdentifier == null && _preferences != null)
        {
            _trackingIdentifier = _preferences.getString(TRACKING_IDENTIFIER_KEY, null);
        }
        if (_trackingIdentifier == null)
        {
            _trackingIdentifier = java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase();
            if (_preferences != null)
            {
                _preferences.edit().putString(TRACKING_IDENTIFIER_KEY, _trackingIdentifier).commit();
            }
        }
        return _trackingIdentifier;
    }

    /**
     * The app sets no user identifier, so there is none.
     */
    public static String getUserIdentifier()
    {
        return null;
    }

    public static void collectLifecycleData(Activity activity)
    {
        Analytics.record("lifecycle", "start", Collections.<String, Object>singletonMap("activity", activity.getClass().getName()));
    }

    public static void pauseCollectingLifecycleData()
    {
        Analytics.record("lifecycle", "pause", Collections.<String, Object>emptyMap());
    }
}
