/*
 * Records the entity type, name, title and gesture for a collection element under "dps.ref.". A
 * search collection is instead named from the term cached through setSerchTerm, so that term must
 * be set before setMetrics for it to appear. Clearing removes only these four keys, so any other
 * entries in the map survive.
 */
package com.bosch.kitchenexperience.droid.analytics.metrics;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;

import javax.inject.Singleton;

/**
 * Marked as a singleton for the injection graph, so one shared instance carries the cached search
 * term across calls.
 */
@Singleton
public class ReferralMetrics extends AnalyticsMetrics
{

    private String _cachedSearchTerm = null;

    public static enum GestureType
    {
        CLICK("click"), SWIPE("swipe"), UP("up"), BACK("back"), NAVTO("navto"), SCROLL("scroll"), SEARCH("search");

        private final String _value;

        private GestureType(String value)
        {
            _value = value;
        }

        @Override public String toString()
        {
            return _value;
        }
    }

    public static enum EntityType
    {
        COLLECTION("collection"), ARTICLE("article");

        private final String _value;

        private EntityType(String value)
        {
            _value = value;
        }

        @Override public String toString()
        {
            return _value;
        }
    }

    public ReferralMetrics()
    {
        super();
    }

    public void setMetrics(CollectionElement collectionElement, GestureType gesture)
    {
        clearMetrics();
        ContentElement<?> contentElement = collectionElement != null ? collectionElement.getContentElement() : null;

        if (contentElement instanceof Collection)
        {
            // The parent collection, not the content itself, decides the search case.
            Collection menu = collectionElement.getCollection();
            if (menu != null && menu.isSearch())
            {
                // With a cached term "soup", name and title become "Search Collection for soup".
                // No type entry is written, and the method returns before the generic name and
                // title below.
                String searchCollectionName = "Search Collection for " + _cachedSearchTerm;
                setData("name", searchCollectionName);
                setData("title", searchCollectionName);
                setData("gesture", gesture);
                return;
            }
            setData("type", EntityType.COLLECTION);
        }
        else if (contentElement instanceof Article)
        {
            setData("type", EntityType.ARTICLE);
        }

        // Content that is neither a Collection nor an Article still gets name, title and gesture,
        // only no type.
        if (contentElement != null)
        {
            setData("name", contentElement.getName());
            setData("title", contentElement.getTitle());
            setData("gesture", gesture);
        }
        else
        {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Referral Metrics created due to missing CollectionElement");
        }

    }

    public void setSerchTerm(String replaceAll)
    {
       this._cachedSearchTerm = replaceAll;

    }

    @Override protected void clearMetrics()
    {
        setData("type", null);
        setData("name", null);
        setData("title", null);
        setData("gesture", null);
    }

	@Override
    public String getPrefix()
    {
        return "dps.ref.";
    }

}
