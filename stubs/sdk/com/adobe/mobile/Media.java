// Stand-in for the Adobe Mobile SDK's media tracking (the served jar may not be used), written
// from AnalyticsEventHandler and VideoOverlayTracker. open/play/stop/close are recorded as
// "media" hits (see Analytics) with the media name and offset; play and stop count only for
// media opened and not yet closed. Nothing is sent.
package com.adobe.mobile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Media
{
    /**
     * Receives media state updates; the stand-in sends none.
     */
    public interface MediaCallback
    {
        void call(Object mediaState);
    }

    private static final Set<String> _openMedia = new HashSet<>();

    private Media()
    {
    }

    public static MediaSettings settingsWith(String name, double length, String playerName, String playerID)
    {
        return new MediaSettings(name, length, playerName, playerID);
    }

    public static void open(MediaSettings settings, MediaCallback callback)
    {
        synchronized (_openMedia)
        {
            _openMedia.add(settings.name);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("length", settings.length);
        data.put("playerName", settings.playerName);
        data.put("milestones", settings.milestones);
        data.put("segmentByMilestones", settings.segmentByMilestones);
        data.put("completeCloseOffsetThreshold", settings.completeCloseOffsetThreshold);
        record("open", settings.name, data);
    }

    public static void play(String name, double offset)
    {
        recordIfOpen("play", name, offset);
    }

    public static void stop(String name, double offset)
    {
        recordIfOpen("stop", name, offset);
    }

    public static void close(String name)
    {
        boolean wasOpen;
        synchronized (_openMedia)
        {
            wasOpen = _openMedia.remove(name);
        }
        if (wasOpen)
        {
            record("close", name, new HashMap<String, Object>());
        }
    }

    private static void recordIfOpen(String event, String name, double offset)
    {
        synchronized (_openMedia)
        {
            if (!_openMedia.contains(name))
            {
                return;
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("offset", offset);
        record(event, name, data);
    }

    private static void record(String event, String name, Map<String, Object> data)
    {
        data.put("name", name);
        Analytics.record("media", event, data);
    }
}
