/*
 * Records the name and title of a nested Collection under "dps.nest.". It clears the map before
 * checking the input, so a null or non-Collection element leaves the map empty.
 */
package com.bosch.kitchenexperience.droid.analytics.metrics;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;

public class NestedMetrics extends AnalyticsMetrics
{
    public void setMetrics(CollectionElement collectionElement)
    {
        clearMetrics();
        // A null element gives null content, which fails the Collection check and reaches the log.
        ContentElement<?> contentElement = collectionElement != null ? collectionElement.getContentElement() : null;
        if (contentElement instanceof Collection)
        {
            Collection collection = (Collection) contentElement;
            setData("name", collection.getName());
            setData("title", collection.getTitle());
        }
        else
        {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing CollectionElement");
        }
    }

    @Override
    public String getPrefix()
    {
        return "dps.nest.";
    }
}
