/*
 * Reports search executions and result views, keeping the current search term, the term searched
 * before it and the last result element between calls. setSearchTerm fills the metrics, and
 * trackSearchExecution and trackSearchViewResults send them with the previous term as the refining
 * value. clearSearchMetrics, which CollectionEvents calls when another collection opens, wipes the
 * term history.
 */
package com.bosch.kitchenexperience.droid.analytics;

import com.bosch.kitchenexperience.droid.analytics.metrics.CollectionMetrics;
import com.bosch.kitchenexperience.droid.analytics.metrics.ReferralMetrics;
import com.bosch.kitchenexperience.droid.analytics.metrics.SearchMetrics;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.google.common.base.Strings;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SearchEvents
{
    @Inject
    AnalyticsTracker _tracker;

    @Inject
    ReferralMetrics _referralMetrics;

    /**
     * Term of the last reported search; it becomes the refining value of the next one.
     */
    private String _cachedSearchTerm = null;
    
    /**
     * Result element last reported, compared by identity so the same results are not reported
     * twice.
     */
    private CollectionElement _cachedContentElement = null;
    
    private SearchMetrics _searchMetrics;

    @Inject
    public SearchEvents()
    {
        _searchMetrics = new SearchMetrics();
    }

    public void trackSearchExecution(CollectionElement collectionElement)
    {
        _searchMetrics.resetSearchPosition();
        _searchMetrics.resetSearchResultCount();

        CollectionMetrics cm = new CollectionMetrics(collectionElement);

        // Example: searching soup and then tomato soup sends refining soup with the second
        // execution; the first search, with nothing cached, sends none.
        if (!Strings.isNullOrEmpty(_cachedSearchTerm))
        {
            cm.setSearchCollectionMetrics(_cachedSearchTerm);
            _searchMetrics.setData("refining", _cachedSearchTerm);
        }
        _cachedSearchTerm = _searchMetrics.getSearchTerm();

        _referralMetrics.setSerchTerm(_searchMetrics.getSearchTerm());

        _tracker.trackAction("SearchExecution",
                _searchMetrics.getMapForObject(),
                cm.getMapForObject());
    }

    public void trackSearchViewResults(CollectionElement collectionElement, int resultCount)
    {
        // Only search collections are reported, and a repeat call for the same element object is
        // dropped until resetCachedContentElement runs.
        if (collectionElement.getCollection().isSearch() && _cachedContentElement != collectionElement)
        {
            // When the term changed without an execution, the old term is recorded as refining and
            // the cache catches up.
            if (!Objects.equals(_cachedSearchTerm, _searchMetrics.getSearchTerm()))
            {
                _searchMetrics.setData("refining", _cachedSearchTerm);
                
                _cachedSearchTerm = _searchMetrics.getSearchTerm();
            }
            
            _cachedContentElement = collectionElement;
            
            _searchMetrics.setSearchResultCount(resultCount);
            _searchMetrics.resetSearchPosition();

            _tracker.trackState("SearchResultsView",
                    _searchMetrics.getPageName(),
                    _searchMetrics.getMapForObject());
        }
    }

    public void trackEmptySearchViewResults()
    {
        _searchMetrics.resetSearchPosition();
        _searchMetrics.setSearchResultCount(0);

        _tracker.trackState("SearchResultsView",
                _searchMetrics.getPageName(),
                _searchMetrics.getMapForObject());
    }

    public void setSearchTerm(String queryText)
    {
        // Null or empty queries leave the previous term in place.
        if (!Strings.isNullOrEmpty(queryText))
        {
            _searchMetrics.setSearchTerm(queryText);
        }
    }

    public String getSearchTerm()
    {
        return _searchMetrics.getSearchTerm();
    }

    public void resetCachedContentElement()
    {
        _cachedContentElement = null;
    }
    
    public void clearSearchMetrics()
    {
        _searchMetrics.clearMetrics();
        _cachedSearchTerm = null;
    }
}
