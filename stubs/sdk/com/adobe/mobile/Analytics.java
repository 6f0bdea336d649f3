// Stand-in for the Adobe Mobile SDK's analytics calls (the served jar may not be used), written
// from AnalyticsEventHandler, AnalyticsTracker and InstallReferrerReceiver. Nothing is sent: each
// tracked state, action, referrer, lifecycle or media call is recorded in memory as a Hit, unless
// the privacy status is opted out (then it is dropped, as a hit that may not be sent). Tests read
// the record with getRecordedHits() and empty it with clearRecordedHits(). No tracking identifier
// is assigned, so callers fall back to their own id.
package com.adobe.mobile;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Analytics
{
    /**
     * One recorded call: its type ("state", "action", "referrer", "lifecycle", "media"), its name
     * and a copy of its data.
     */
    public static final class Hit
    {
        public final String type;
        public final String name;
        public final Map<String, Object> data;

        Hit(String type, String name, Map<String, Object> data)
        {
            this.type = type;
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString()
        {
            return type + " " + name + " " + data;
        }
    }

    private static final List<Hit> _hits = new ArrayList<>();

    private Analytics()
    {
    }

    public static void trackState(String state, Map<String, Object> contextData)
    {
        record("state", state, contextData);
    }

    public static void trackAction(String action, Map<String, Object> contextData)
    {
        record("action", action, contextData);
    }

    public static String getTrackingIdentifier()
    {
        return Config.getTrackingIdentifier();
    }

    public static void processReferrer(Context context, Intent intent)
    {
        record("referrer", intent.getStringExtra("referrer"), Collections.<String, Object>emptyMap());
    }

    public static List<Hit> getRecordedHits()
    {
        synchronized (_hits)
        {
            return new ArrayList<>(_hits);
        }
    }

    public static void clearRecordedHits()
    {
        synchronized (_hits)
        {
            _hits.clear();
        }
    }

    static void record(String type, String name, Map<String, Object> data)
    {
        // Only opt-out drops a call here, and calls made while the status is UNKNOWN are recorded
        // at once; the Adobe SDK instead holds or discards hits until the status becomes opt-in or
        // opt-out.
        if (Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT)
        {
            return;
        }
        Map<String, Object> copy = data != null ? new HashMap<>(data) : new HashMap<String, Object>();
        synchronized (_hits)
        {
            _hits.add(new Hit(type, name, Collections.unmodifiableMap(copy)));
        }
    }
}
