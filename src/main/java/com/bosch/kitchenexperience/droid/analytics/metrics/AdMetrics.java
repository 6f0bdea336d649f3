/*
 * Fills a map of ad metrics under the "dps.ad." key prefix from an Article, replacing all earlier
 * entries each time an Article is given. Any other content leaves the map as it was and only logs.
 */
package com.bosch.kitchenexperience.droid.analytics.metrics;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.ContentElement;

public class AdMetrics extends AnalyticsMetrics
{
    @Override public String getPrefix()
    {
        return "dps.ad.";
    }

    public void setMetrics(ContentElement contentElement)
    {
        initializeWithContentElement(contentElement);
    }

    private void initializeWithContentElement(ContentElement contentElement)
    {
        // A null or non-Article element falls through to the log branch without clearing, so the
        // metrics of a previous ad stay in place.
        if (contentElement instanceof Article)
        {
            Article ad = (Article) contentElement;
            clearMetrics();
            
            setData("name", ad.getName());
            setData("title", ad.getTitle());
            setData("type", ad.getType());
            setData("advertiser", ad.getAdvertiser());
            setData("category", ad.getCategory());
        }
        else
        {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
        }
    }
}
