/*
 * Supplies the "dps.share." key prefix and records which channel content was shared through, for
 * analytics.
 */
package com.bosch.kitchenexperience.droid.analytics.metrics;

public class ShareMetrics extends AnalyticsMetrics {

    @Override
    public String getPrefix() {
        return "dps.share.";
    }

    public void setMetrics(final String channel) {
        clearMetrics();
        // A null or empty channel sets no channel key once clearMetrics has run.
        if (channel != null && !channel.isEmpty()) {
            setData("channel", channel);
        }
    }
}
