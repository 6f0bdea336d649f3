// Stand-in for the Adobe Mobile SDK's media settings (the served jar may not be used), written
// from VideoOverlayTracker; made by Media.settingsWith.
package com.adobe.mobile;

public class MediaSettings
{
    public final String name;
    public final double length;
    public final String playerName;
    public final String playerID;
    public String milestones;
    public boolean segmentByMilestones;
    public int completeCloseOffsetThreshold;

    MediaSettings(String name, double length, String playerName, String playerID)
    {
        this.name = name;
        this.length = length;
        this.playerName = playerName;
        this.playerID = playerID;
    }
}
