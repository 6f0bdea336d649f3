/*
 * Holds metered-content metrics under "dps.metered.": consumed is set to 1 at construction, and
 * the dwell time is added later.
 */
package com.bosch.kitchenexperience.droid.analytics.metrics;

public class MeteredMetrics extends AnalyticsMetrics
{
    public MeteredMetrics()
    {
        super();
        setData("consumed", 1);
    }

    public void setDwellTime(double time)
    {
        setData("dwellTime", time);
    }

    @Override public String getPrefix()
    {
        return "dps.metered.";
    }
}
