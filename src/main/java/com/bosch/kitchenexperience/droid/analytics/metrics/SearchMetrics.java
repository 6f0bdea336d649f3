/*
 * Keeps the current search term, result count and position under "dps.search.", and names the page
 * after the term.
 */
package com.bosch.kitchenexperience.droid.analytics.metrics;

public class SearchMetrics extends AnalyticsMetrics
{
    public void setSearchTerm(String term)
    {
        setData("term", term);
    }

    public String getSearchTerm()
    {
        Object searchTerm = getData("term");
        return searchTerm != null ? searchTerm.toString() : null;
    }

    public void setSearchResultCount(int count)
    {
        // A negative count removes the entry through setData with null, while zero is kept.
        if (count < 0)
            setData("resultCount", null);
        else
            setData("resultCount", count);
    }

    public void setSearchPosition(int position)
    {
        if (position < 0)
            setData("position", null);
        else
            setData("position", position);
    }

    public void resetSearchPosition()
    {
        setData("position", null);
    }

    public void resetSearchResultCount()
    {
        setData("resultCount", null);
    }

    /**
     * Overridden to make the clear public for callers outside the package.
     */
    @Override
    public void clearMetrics()
    {
        super.clearMetrics();
    }

    @Override
    public String getPageName()
    {
        // With the term "soup" this gives "Search Collection for soup"; when no term is stored,
        // the text ends in "null".
        return "Search Collection for " + getSearchTerm();
    }
    
    @Override
    public String getPrefix()
    {
        return "dps.search.";
    }
}
