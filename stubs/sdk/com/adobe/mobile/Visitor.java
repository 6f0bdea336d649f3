// Stand-in for the Adobe Mobile SDK's visitor id service (the served jar may not be used), written
// from AnalyticsTracker. The Marketing Cloud id comes from a server this stand-in does not call,
// so there is none.
package com.adobe.mobile;

public final class Visitor
{
    private Visitor()
    {
    }

    public static String getMarketingCloudId()
    {
        return null;
    }
}
