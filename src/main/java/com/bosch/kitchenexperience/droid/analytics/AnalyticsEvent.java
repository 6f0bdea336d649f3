package com.bosch.kitchenexperience.droid.analytics;

import android.app.Activity;
import android.content.Context;

import com.bosch.kitchenexperience.droid.model.enums.Orientation;

import java.util.Map;

/**
 * Metadata object for custom state and action events for analytics
 */
public class AnalyticsEvent
{
    /**
     * Decides which handler method processes the event on the analytics thread.
     */
    enum EventType
    {
        SETUP,
        ACTION,
        STATE,
        APP_LAUNCH,
        APP_RESUME,
        APP_PAUSE,
        MEDIA,
        SET_PRIVACY,
        SET_PUSH_IDENTIFIER
    }

    /**
     * Public fields let callers fill only the members their event type uses; the rest stay null or
     * false.
     */
    public EventType type;

    //Media events (START, PAUSE, STOP)
    public String eventName;
    /**
     * Only states use this; when it is null the page name falls back to the event name.
     */
    public String pageName;
    public Map<String, Object> eventData;

    // privacy
    public boolean configValue;

    // app launch
    public Context context;

    // app resume
    public Activity activity;

    // push-identifier
    public String pushIdentifier;

    /**
     * Used for event types that carry no name or data, such as launch, resume, pause and privacy.
     */
    public AnalyticsEvent(EventType eventType)
    {
        type = eventType;
    }

    public AnalyticsEvent(EventType eventType, String event, Map<String, Object> data)
    {
        type = eventType;
        eventName = event;
        eventData = data;
    }

    public AnalyticsEvent(EventType eventType, String event, Map<String, Object> data, String name)
    {
        type = eventType;
        eventName = event;
        eventData = data;
        pageName = name;
    }

    /**
     * Adds the network status to the event data. Network status of true indicates we are online, false indicates we are offline.
     *
     * @param isOnline The network status (true for online, false for offline).
     */
    public void addNetwork(boolean isOnline)
    {
        // Events without a data map, such as lifecycle or privacy ones, silently drop the network
        // flag.
        if (eventData != null)
        {
            String key = "dps.app.network";
            String value = isOnline ? "Online" : "Offline";
            eventData.put(key, value);
        }
    }

    /**
     * Add orientation state to the event data
     *
     * @param orientation the current orientation
     */
    public void addOrientation(Orientation orientation)
    {
        if (eventData != null)
        {
            String key = "dps.app.orientation";
            // Throws if orientation is null while a data map is present.
            String value = orientation.toString();
            eventData.put(key, value);
        }
    }

    /**
     * Get the EventType
     *
     * @return EventType type
     */
    public EventType getEventType()
    {
        return type;
    }

    /**
     * Get the name of the Action Event
     *
     * @return String representing the event name
     */
    public String getEventName()
    {
        return eventName;
    }

    /**
     * Get the page name, falling back to the event name when none is set
     *
     * @return String representing the page name
     */
    public String getPageName()
    {
        // Example: a state created with name "Home" and no page name reports "Home" as the page.
        return pageName != null ? pageName : eventName;
    }

    /**
     * Get the data for the Action Event
     *
     * @return the event data to attach to this Action Event
     */
    public Map<String, Object> getEventData()
    {
        return eventData;
    }

    /**
     * Get the Privacy Config Value
     *
     * @return boolean privacy opt in or opt out
     */
    public boolean getEventConfigValue()
    {
        return configValue;
    }

    /**
     * Retrieves the context for this analytics event
     *
     * @return Context the context that should be used for analytics events
     */
    public Context getContextForAnalytics()
    {
        return context;
    }

    /**
     * Retrieves the Activity for this analytics event
     *
     * @return Activity the activity that should be used for analytics events
     */
    public Activity getActivityForAnalytics()
    {
        return activity;
    }
}
