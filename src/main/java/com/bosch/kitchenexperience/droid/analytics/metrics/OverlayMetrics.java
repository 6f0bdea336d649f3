/*
 * Describes an overlay under "dps.rich.": its id, a type chosen by the overlay's runtime class
 * and, for video overlays, the source URL. A separate constructor builds an instance that holds
 * only the engagement kind. The page name comes from the id rather than from a name entry.
 */
package com.bosch.kitchenexperience.droid.analytics.metrics;

import com.bosch.kitchenexperience.droid.articlemodel.ButtonOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.articlemodel.VideoOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.WebviewOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.parser.OverlayType;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

public class OverlayMetrics extends AnalyticsMetrics
{
    public static enum EngagementType
    {
        USER_INITIATED("userInitiated"), AUTO_PLAY("autoPlay");

        private final String _value;

        private EngagementType(String value)
        {
            _value = value;
        }

        @Override public String toString()
        {
            return _value;
        }
    }

    /**
     * Two shared instances built once when the class loads, each holding only the engagement
     * entry. For example, "dps.rich.engagement" maps to AUTO_PLAY, whose toString is "autoPlay".
     */
    public static final OverlayMetrics ENGAGEMENT_AUTO_PLAY = new OverlayMetrics(EngagementType.AUTO_PLAY);
    public static final OverlayMetrics ENGAGEMENT_USER_INITIATED = new OverlayMetrics(EngagementType.USER_INITIATED);

    public OverlayMetrics(EngagementType engagement)
    {
        super();
        setData("engagement", engagement);
    }

    public OverlayMetrics(Overlay overlay)
    {
        super();
        setMetrics(overlay);
    }

    public void setMetrics(Overlay overlay)
    {
        // Cleared before the null check, so a null overlay leaves an empty map rather than the
        // previous overlay's data.
        clearMetrics();
        if (overlay != null)
        {
            setData("id", overlay.id);
            if (overlay instanceof VideoOverlay)
            {
                setData("type", OverlayType.VIDEO);
                setData("url", ((VideoOverlay) overlay).source);
            }
            else if (overlay instanceof ButtonOverlay)
            {
                setData("type", OverlayType.HYPERLINK);
            }
            else if (overlay instanceof WebviewOverlay)
            {
                setData("type", OverlayType.WEBVIEW);
            }
            else
            {
                // An unknown subclass still keeps its id but gets no type entry.
                DpsLog.w(DpsLogCategory.ANALYTICS, "Unrecognized overlay type");
            }

        }
        else
        {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty overlay metrics created due to missing overlay");
        }

    }

    @Override
    public String getPrefix()
    {
        return "dps.rich.";
    }

    @Override
    public String getPageName()
    {
        // A missing id, or one that is not a String, gives null.
        Object name = getData("id");
        name = name instanceof String ? (String) name : null;
        return (String) name;
    }
}
