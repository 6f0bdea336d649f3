/*
 * Fills content-level metrics under "dps.cont." from an Article: department, access state, hidden
 * flag, short title, importance and keywords. It accepts either a collection element, whose
 * content is unwrapped, or a content element directly. Both routes meet in one private method.
 */
package com.bosch.kitchenexperience.droid.analytics.metrics;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;

public class ContentMetrics extends AnalyticsMetrics
{
	@Override
    public String getPrefix()
    {
        return "dps.cont.";
    }

    public void setMetrics(CollectionElement collectionElement)
    {
        // A null element becomes null content, which fails the Article check below.
        ContentElement<?> contentElement = collectionElement != null ? collectionElement.getContentElement() : null;
        initializeWithContentElement(contentElement);
    }

    public void setMetrics(ContentElement contentElement)
    {
        initializeWithContentElement(contentElement);
    }

    private void initializeWithContentElement(ContentElement contentElement)
    {
        // Only an Article clears and refills the map; any other input, including null, only logs
        // and keeps the previous entries.
        if (contentElement instanceof Article)
        {
            Article article = (Article) contentElement;
            clearMetrics();
            
            setData("department", article.getDepartment());
            setData("access", article.getAccessState());
            setData("hidden", article.hideFromBrowsePage());
            setData("shortTitle", article.getShortTitle());
            setData("importance", article.getImportance());
            setData("keywords", article.getKeywords());
    
        }
        else
        {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Content Metrics created due to missing ContentElement");
        }
    }

}
