/*
 * Reports collection scrolls, clicks, views, opens, impressions and offline download progress to
 * the analytics tracker. It keeps the metrics of the collection currently shown as shared state,
 * which scroll, view, open and the update methods overwrite and getStateData hands to other
 * trackers such as BannerEvents. Clicks and scrolls also write their gesture into the injected
 * ReferralMetrics, whose map rides along on later events. ignoreNextView suppresses one trackView,
 * and trackOpen resets search state through SearchEvents when a different collection opens.
 */
package com.bosch.kitchenexperience.droid.analytics;

import com.bosch.kitchenexperience.droid.analytics.metrics.CollectionMetrics;
import com.bosch.kitchenexperience.droid.analytics.metrics.NestedMetrics;
import com.bosch.kitchenexperience.droid.analytics.metrics.ReferralMetrics;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CollectionEvents
{
    @Inject
    AnalyticsTracker _tracker;

    @Inject
    ReferralMetrics _referralMetrics;

    @Inject
    SearchEvents _searchEvents;

    /**
     * Metrics of the collection last scrolled, viewed or opened; they persist between calls and
     * supply the context for clicks and getStateData.
     */
    private CollectionMetrics _collectionMetrics;

    /**
     * When set, the next call to trackView is skipped
     */
    private boolean _ignoreNextView = false;

    @Inject
    public CollectionEvents()
    {
        _collectionMetrics = new CollectionMetrics();
    }

    public void trackScroll(CollectionElement collectionElement)
    {
        _collectionMetrics.setMetrics(collectionElement);

        // The referral is updated but not sent with this event; later events that include the
        // referral map pick it up.
        _referralMetrics.setMetrics(collectionElement, ReferralMetrics.GestureType.SCROLL);

        _tracker.trackAction("CollectionScroll", _collectionMetrics.getMapForObject());
    }

    public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement)
    {
        // The clicked element gets fresh nested metrics, while the surrounding collection comes
        // from the cached metrics, which this call leaves unchanged.
        NestedMetrics em = new NestedMetrics();
        em.setMetrics(collectionElement);

        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);

        _tracker.trackAction("CollectionClick",
                em.getMapForObject(),
                _collectionMetrics.getMapForObject(),
                _referralMetrics.getMapForObject());
    }

    public void ignoreNextView()
    {
        _ignoreNextView = true;
    }

    public void trackView(CollectionElement collectionElement, CollectionContext context)
    {
        // A pending ignore flag consumes this call: nothing is tracked and the flag is cleared, so
        // only one view is skipped.
        if (!_ignoreNextView)
        {
            // Search result collections are left out; a null element or one without a collection
            // still passes and is tracked.
            if (collectionElement == null || collectionElement.getCollection() == null || !collectionElement.getCollection().isSearch())
            {
                _collectionMetrics.setMetrics(collectionElement);
                
                if (isCollectionHome(collectionElement, context))
                {
                    _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
                }
                
                _tracker.trackState("CollectionView",
                        _collectionMetrics.getPageName(),
                        _collectionMetrics.getMapForObject(),
                        _referralMetrics.getMapForObject());
            }
        }
        else
        {
            _ignoreNextView = false;
        }
    }

    public void trackOpen(CollectionElement collectionElement, CollectionContext context)
    {
        if (collectionElement == null || collectionElement.getCollection() == null || !collectionElement.getCollection().isSearch())
        {
            ContentElement<?> content = collectionElement.getContentElement();

            // Only a collection whose name differs from the cached one counts as an open, so
            // reopening the same collection neither sends an event nor raises its view count.
            if (!content.getName().equals(_collectionMetrics.getCollectionName()))
            {
                // Opening a new collection cancels a pending view skip, so the next trackView is
                // reported.
                if (_ignoreNextView)
                {
                    _ignoreNextView = false;
                }

                // Leaving search for a regular collection drops the search term and its refining
                // history.
                _searchEvents.clearSearchMetrics();

                _collectionMetrics.setMetrics(collectionElement);

                // The cast requires the content element to be a Collection; the count returned by
                // incrementViewCount is reported as the open count.
                Collection collection = (Collection) content;
                _collectionMetrics.setCollectionOpenCount(collection.incrementViewCount());

                if (isCollectionHome(collectionElement, context))
                {
                    _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
                }

                _tracker.trackState("CollectionOpen",
                        _collectionMetrics.getPageName(),
                        _collectionMetrics.getMapForObject(),
                        _referralMetrics.getMapForObject());
            }
        }
        else
        {
            // For a search collection no event is sent; only the cached metrics take the current
            // search term.
            _collectionMetrics.setSearchCollectionMetrics(_searchEvents.getSearchTerm());
        }
    }
    
    /**
     * Compares the element with the first viewable element of the drawer's top-level collection.
     * Without a leading chunk, any element is home; with an empty chunk or a null first element,
     * none is. For example, the element at viewable index 0 gives true and any other gives false.
     */
    private boolean isCollectionHome(CollectionElement collectionElement, CollectionContext context)
    {
        boolean isHome = false;
        
        Collection topLevelCollection = context.getDrawerCollection();
        if (topLevelCollection.getLeadingChunk() == null)
        {
            // Without a leading chunk the collection is treated as home
            isHome = true;
        }
        else 
        {
            ISignalingPagedChunk leadingPagedChunk = topLevelCollection.getLeadingChunk();

            if (leadingPagedChunk.currentViewableSize() > 0)
            {
                // Home if the selected element is the first element of the top level collection
                CollectionElement firstElementInTopLevelCollection = leadingPagedChunk.getViewableElement(0);
                if (firstElementInTopLevelCollection != null)
                {
                    isHome = firstElementInTopLevelCollection.equals(collectionElement);
                }
            }
        }
                      
        return isHome;
    }

    public void trackImpression(CollectionElement collectionElement)
    {
        // Impressions build their own nested and collection metrics from the element, so cached
        // state and referral data are read but not changed.
        NestedMetrics em = new NestedMetrics();
        em.setMetrics(collectionElement);

        CollectionMetrics cm = new CollectionMetrics();
        cm.setMetrics(collectionElement);

        _tracker.trackAction("CollectionImpression",
                em.getMapForObject(),
                cm.getMapForObject(),
                _referralMetrics.getMapForObject());
    }

    public void trackDownloadStart(Collection collection)
    {
        // Download events describe the collection as STATIC with a fixed Save Collection gesture,
        // independent of the cached on-screen metrics.
        CollectionMetrics cm = new CollectionMetrics();
        cm.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        cm.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadStart", cm.getMapForObject());
    }

    public void trackDownloadCompleteByPinning(Collection collection)
    {
        CollectionMetrics cm = new CollectionMetrics();
        cm.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        cm.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadComplete", cm.getMapForObject());
    }

    public void trackDownloadTerminatedByUserCancellation(Collection collection)
    {
        trackDownloadTerminated(collection, "User Canceled");
    }

    public void trackDownloadTerminatedByError(Collection collection)
    {
        trackDownloadTerminated(collection, "Download Error");
    }

    public void trackDownloadTerminatedByNoStorage(Collection collection)
    {
        trackDownloadTerminated(collection, "No Storage Available");
    }

    /**
     * Shared by the three termination reasons; the reason goes in the error field alongside the
     * same STATIC type and gesture used for start and complete.
     */
    private void trackDownloadTerminated(Collection collection, String error)
    {
        CollectionMetrics cm = new CollectionMetrics();
        cm.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        cm.setData("error", error);
        cm.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadTerminated", cm.getMapForObject());
    }

    public Map<String, Object> getStateData()
    {
        return _collectionMetrics.getMapForObject();
    }

    public void updateMetrics(Collection collection)
    {
        _collectionMetrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
    }

    public void updateSearchMetrics(String searchTerm)
    {
        _collectionMetrics.setSearchCollectionMetrics(searchTerm);
    }

    public void clearCachedCollectionMetrics()
    {
        _collectionMetrics.clearMetrics();
    }
}
