/*
 * Holds collection metrics under "dps.col.": name, title, collection type and layout name. When an
 * entitlement is present, it also holds the subscriber id and type. Every setMetrics call and the
 * search setup clear the map first, so entries never mix between collections. The open count is
 * set separately and is dropped by the next clear.
 */
package com.bosch.kitchenexperience.droid.analytics.metrics;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.Entitlement;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;

public class CollectionMetrics extends AnalyticsMetrics
{
    public static enum CollectionType
    {
        STATIC("static"), DYNAMIC("dynamic"), MENU("menu"), HOME("home"), SEARCH("search");

        private final String _value;

        private CollectionType(String value)
        {
            _value = value;
        }

        @Override public String toString()
        {
            return _value;
        }
    }

    public CollectionMetrics()
    {
        super();
    }

    public CollectionMetrics(CollectionElement collectionElement)
    {
        super();
        setMetrics(collectionElement);
    }

    public void setMetrics(CollectionElement collectionElement)
    {
        ContentElement<?> content = collectionElement != null ? collectionElement.getContentElement() : null;
        if (content instanceof Collection)
        {
            // An element with no parent collection is treated as the home collection, and any
            // parent makes it STATIC, so DYNAMIC and MENU are never chosen here.
            CollectionType type = collectionElement.getCollection() == null ? CollectionType.HOME : CollectionType.STATIC;
            setMetrics((Collection) content, type);
        }
        else
        {
            clearMetrics();
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Collection Metrics created due to missing CollectionElement");
        }
    }

    /**
     * The collection must be non-null, since its getters are called directly.
     */
    public void setMetrics(Collection collection, CollectionType collectionType)
    {
        clearMetrics();
        
        setData("name", collection.getName());
        setData("title", collection.getTitle());
        setData("type", collectionType);

        Entitlement entitlement = collection.getEntitlement();
        if (entitlement != null)
        {
            // These keys go straight into the map without the "dps.col." prefix, so getData cannot
            // reach them.
            if (entitlement.getSubscriberId() != null)
                _metrics.put("dps.subscriber.id", entitlement.getSubscriberId());

            if (entitlement.getSubscriberType() != null)
                _metrics.put("dps.subscriber.type", entitlement.getSubscriberType());
        }

        if (collection.getLayout() != null)
            setData("layoutName", collection.getLayout().getName());
        else
        	setData("layoutName", null);
    }

    public void setSearchCollectionMetrics(String searchTerm)
    {
    	// clear metrics in case we were previously browsing normal collections.
    	clearMetrics();
    	
        // For the term "pasta", both name and title become "Search Collection for pasta".
        setData("name", "Search Collection for " + searchTerm);
        setData("title", "Search Collection for " + searchTerm);
        setData("type", CollectionType.SEARCH);
    }

    /**
     * Overridden to make the clear public, so callers outside the package can reset the map.
     */
    @Override
    public void clearMetrics()
    {
        super.clearMetrics();
    }

    public String getCollectionName()
    {
        String name = null;
        // A missing name makes get return null and the toString call on it throw; the catch turns
        // that into a null result.
        try{
            name = _metrics.get("dps.col.name").toString();
        }
        catch(NullPointerException e){
            //Do nothing. We've already initialized name to null.
        }
        
        return name;
    }
    
    public void setCollectionOpenCount(int count)
    {
        // Negative counts remove the key, and zero is stored. The key matches what
        // setData("count", ...) would build.
        if (count < 0)
            _metrics.remove("dps.col.count");
        else
            _metrics.put("dps.col.count", count);
    }

    @Override public String getPrefix()
    {
        return "dps.col.";
    }
}
