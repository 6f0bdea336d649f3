/*
 * Runs analytics work on its own background thread. Callers queue Messages whose obj is an
 * AnalyticsEvent, and the inner Handler processes them one at a time on this thread's Looper,
 * routing each event type to the Adobe Mobile SDK's Config, Analytics or Media calls. Two flags
 * carry state between messages: whether reporting is enabled and whether an explicit privacy
 * choice has arrived. APP_LAUNCH turns reporting on unless the stored status is opt-out,
 * SET_PRIVACY can turn it on or off, and action, state and media events are dropped while it is
 * off. In preflight builds every message is dropped.
 */
package com.bosch.kitchenexperience.droid.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.adobe.mobile.MobilePrivacyStatus;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.analytics.metrics.AppMetrics;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

import java.util.Map;

/**
 * A Thread that will process analytics messages on a background thread.
 */
public class AnalyticsEventHandler extends HandlerThread
{
    // state
    private boolean _isAnalyticsEnabled = false;
    /**
     * Set once SET_PRIVACY has been handled; after that, APP_LAUNCH keeps the chosen privacy
     * status instead of resetting it to unknown or disabling reporting.
     */
    private boolean _isPrivacyStatusUpdated = false;
    private boolean _isDebugLogging = false;

    // analytics objects
    private final Handler _handler;
    /**
     * Used only to fetch the device id that is added to startup and install actions.
     */
    private final AnalyticsTracker _tracker;

    /**
     * Default Constructor for the Thread.
     *
     * @param tracker reference to the object that can output events to analytics.
     */
    public AnalyticsEventHandler(AnalyticsTracker tracker)
    {
        super("AnalyticsEventHandler");
        // The thread must be started before getLooper is called, since getLooper returns null for
        // a thread that is not alive.
        start();
        _tracker = tracker;
        _handler = new AnalyticsHandler(this.getLooper());
    }

    /**
     * Queue an analytics message to be dispatched.
     *
     * @param msg Message to deliver.
     */
    public void sendMessage(Message msg)
    {
        // Returns at once; the message must have what set to 1 and an AnalyticsEvent as obj, or
        // handling it throws on the background thread.
        _handler.sendMessage(msg);
    }

    // **************************************************************
    // REGION: Handler implementation
    // **************************************************************

    private class AnalyticsHandler extends Handler
    {
        public AnalyticsHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Runs on the background thread one message at a time, so the state flags are read and
         * written without locking.
         */
        @Override
        public void handleMessage(Message msg)
        {
            // basic validation that this is an analytics message
            if (msg.what != 1)
            {
                throw new IllegalArgumentException("Message is not sent for Analytics ");
            }

            // Disables analytics reporting in preflight builds
            if (!MainApplication.isPreflight())
            {
                AnalyticsEvent event = (AnalyticsEvent) msg.obj;
                AnalyticsEvent.EventType eventType = event.getEventType();
                switch (eventType)
                {
                    case ACTION:
                        trackAction(event);
                        break;
                    case STATE:
                        trackState(event);
                        break;
                    case APP_LAUNCH:
                        initAnalytics(event);
                        break;
                    case APP_RESUME:
                        trackResumeLifecycle(event);
                        break;
                    case APP_PAUSE:
                        trackPauseLifecycle();
                        break;
                    case MEDIA:
                        trackMedia(event);
                        break;
                    case SET_PRIVACY:
                        updatePrivacySettings(event);
                        break;
                    case SET_PUSH_IDENTIFIER:
                        setPushIdentifier(event);
                        break;
                    // SETUP has no case above, so a SETUP event reaches this branch and throws.
                    default:
                        throw new IllegalArgumentException("Unrecognized eventType: " + eventType);
                }
            }
        }


        /**
         * Check if the given event name is App Startup or App Install.
         *
         * @param eventName the name of the event
         * @return true if the event is a startup or install event
         */
        private boolean isStartupEvent(String eventName)
        {
            // Exact, case-sensitive match; a null event name throws NullPointerException.
            return eventName.compareTo("AppStartup") == 0 || eventName.compareTo("AppInstall") == 0;
        }


        // **************************************************************
        // Analytics Code
        // **************************************************************

        private void initAnalytics(AnalyticsEvent event)
        {
            Context context = event.getContextForAnalytics();

            Config.setContext(context);
            Config.setSmallIconResourceId(R.drawable.ic_announcement_white);
            // Reporting is switched on here unless no privacy choice has been made yet and the
            // SDK's stored status is opt-out. For example, a stored opt-in is reset to unknown and
            // reporting stays enabled, while a stored opt-out leaves reporting disabled.
            _isAnalyticsEnabled = true;
            if (!_isPrivacyStatusUpdated)
            {
                if (Config.getPrivacyStatus() != MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT)
                {
                    Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
                }
                else
                {
                    _isAnalyticsEnabled = false;
                }
            }
            Config.setDebugLogging(_isDebugLogging);
        }

        private void setPushIdentifier(AnalyticsEvent event)
        {
            // Applied even while reporting is disabled.
            Config.setPushIdentifier(event.pushIdentifier);
        }

        private void trackState(AnalyticsEvent event)
        {
            if (_isAnalyticsEnabled)
            {
                // Sends the page name, or the event name when no page name was given.
                Analytics.trackState(event.getPageName(), event.getEventData());
            }
        }

        private void trackAction(AnalyticsEvent event)
        {
            if (_isAnalyticsEnabled)
            {
                String eventName = event.getEventName();
                Map<String, Object> eventData = event.getEventData();
                // Startup and install actions get the visitor id, plus the user id when one is
                // set, written into the caller's event data map in place, so that map must be
                // non-null and mutable.
                if (isStartupEvent(eventName))
                {
                    eventData.put(AppMetrics.APP_PREFIX + "visitorId", _tracker.getDeviceId());
                    String userID = Config.getUserIdentifier();
                    if (userID != null)
                    {
                        eventData.put(AppMetrics.APP_PREFIX + "userId", Config.getUserIdentifier());
                    }
                    DpsLog.d(DpsLogCategory.ANALYTICS, "Adding visitorID and UserId to App Startup: eventName %s eventData: %s", eventName, eventData.toString());
                }
                Analytics.trackAction(eventName, eventData);
            }
        }

        private void trackResumeLifecycle(AnalyticsEvent event)
        {
            Activity activity = event.getActivityForAnalytics();
            // Lifecycle collection is not gated by the enabled flag.
            Config.collectLifecycleData(activity);
        }

        private void trackPauseLifecycle()
        {
            Config.pauseCollectingLifecycleData();
        }

        private void trackMedia(AnalyticsEvent event)
        {
            if (_isAnalyticsEnabled)
            {
                String eventName = event.getEventName();
                Map<String, Object> eventData = event.getEventData();
                String videoName = (String) eventData.get("videoName");
                MediaSettings mediaSettings = (MediaSettings) eventData.get("mediaSettings");
                // The data map must hold progress as a Double; a missing value throws when it is
                // unboxed.
                double progress = (Double) eventData.get("progress");
                // VideoStart opens a session before playing, VideoStop stops and then closes it,
                // and any other name does nothing.
                if ("VideoStart".equals(eventName))
                {
                    Media.open(mediaSettings, null);
                    Media.play(videoName, progress);
                }
                else if ("VideoPause".equals(eventName))
                {
                    Media.stop(videoName, progress);
                }
                else if ("VideoResume".equals(eventName))
                {
                    Media.play(videoName, progress);
                }
                else if ("VideoStop".equals(eventName))
                {
                    Media.stop(videoName, progress);
                    Media.close(videoName);
                }
            }
        }

        private void updatePrivacySettings(AnalyticsEvent event)
        {
            Boolean optInStatus = event.getEventConfigValue();
            if (optInStatus)
            {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
                _isAnalyticsEnabled = true;
            }
            else
            {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
                _isAnalyticsEnabled = false;
            }
            // Recorded so that a later APP_LAUNCH does not override this choice.
            _isPrivacyStatusUpdated = true;
        }
    }
    // **************************************************************
    // END REGION: Handler implementation
    // **************************************************************
}
