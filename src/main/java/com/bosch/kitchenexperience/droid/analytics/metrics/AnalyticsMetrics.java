package com.bosch.kitchenexperience.droid.analytics.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map of analytics values. Each key is stored with the prefix of its subclass, so
 * setData("name", …) in AdMetrics writes "dps.ad.name".
 */
abstract class AnalyticsMetrics
{
    protected Map<String, Object> _metrics;

    protected AnalyticsMetrics()
    {
        // A concurrent map, so readers and writers on different threads can share it without extra
        // locking.
        _metrics = new ConcurrentHashMap<String, Object>();
    }

    public Object getData(String key)
    {
        return _metrics.get(getPrefix() + key);
    }
    
    public void setData(String key, Object data)
    {
        // Null values and blank strings remove the key instead of storing an empty value. A string
        // of spaces counts as blank.
        if (data == null || (data instanceof String && ((String) data).trim().isEmpty()))
            _metrics.remove(getPrefix() + key);
        else
            _metrics.put(getPrefix() + key, data);
    }
    
    protected void clearMetrics()
    {
        _metrics.clear();
    }
    
    public Map<String, Object> getMapForObject()
    {
        // Returns the live map, not a copy. Later changes show up in the returned map.
        return _metrics;
    }

    /**
     * This will get a unique page name for any data set. 
     * If a value is not found, this will return null
     * 
     * @return
     *    A String page name, or null if none was found.
     */
    public String getPageName()
    {
        Object name = getData("name");
        // A non-String value under "name" gives null rather than a ClassCastException.
        name = name instanceof String ? (String) name : null;
        return (String) name;
    }

    public abstract String getPrefix();

}
