/*
 * Keeps article metrics (name, title, author) under "dps.article.". Each Article passed in
 * replaces the whole map, while any other input leaves it untouched.
 */
package com.bosch.kitchenexperience.droid.analytics.metrics;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.ContentElement;

public class ArticleMetrics extends AnalyticsMetrics
{

    public ArticleMetrics()
    {
        super();
    }

    public ArticleMetrics(Article article)
    {
        super();
        
        setMetrics(article);
    }

    public void setMetrics(ContentElement contentElement)
    {
        initializeWithContentElement(contentElement);
    }

    private void initializeWithContentElement(ContentElement contentElement)
    {
        // Null or non-Article input only logs, keeping the entries of an earlier article rather
        // than clearing them.
        if (contentElement instanceof Article)
        {
            // Clearing first stops an old author from surviving when the new article has none.
            clearMetrics();
            
            Article article = (Article) contentElement;
            setData("name", article.getName());
            setData("title", article.getTitle());
            setData("author", article.getAuthor());
        }
        else
        {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
        }
    }

    @Override public String getPrefix()
    {
        return "dps.article.";
    }
}
