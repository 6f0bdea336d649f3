/*
 * Fills banner metrics under "dps.ban." from either a static Banner or a DynamicBanner, chosen by
 * the runtime type of a collection element's content. Both typed overloads clear the map, store
 * name and title through the private helper, then add their own entries.
 */
package com.bosch.kitchenexperience.droid.analytics.metrics;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Banner;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;

public class BannerMetrics extends AnalyticsMetrics
{
    public void setMetrics(CollectionElement collectionElement)
    {
        // A null element gives null content, which matches neither instanceof check. In that case,
        // and for any other content type, nothing is cleared and only a log line is written.
        ContentElement<?> content = collectionElement != null ? collectionElement.getContentElement() : null;
        if (content instanceof Banner)
            setMetrics((Banner) content);
        else if (content instanceof DynamicBanner)
            setMetrics((DynamicBanner) content);
        else
           DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing CollectionElement");
    }

    public void setMetrics(Banner banner)
    {
    	clearMetrics();
    	if (banner != null){
    		setMetrics((ContentElement) banner);
    		
	        setData("tapAction", banner.getTapAction());
	        setData("webLinkUrl", banner.getWebLinkUrl());
	        // Flags are stored as the strings "false" and "true", not as booleans.
	        setData("isVideo", "false");
	        setData("isHTML", "false");
	        setData("autoplay", "false");   
    	}
    	else{
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
    	}
    }

    public void setMetrics(DynamicBanner dynamicBanner)
    {
    	clearMetrics();
    	if (dynamicBanner != null){
	        setMetrics((ContentElement) dynamicBanner);
	        // A dynamic banner sets no tapAction, webLinkUrl or autoplay, and the clear above
	        // makes sure those keys are absent.
	        setData("isHTML", "true");
	        setData("isVideo", "false");
    	}
    	else{
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");    		
    	}
    }

    private void setMetrics(ContentElement contentElement)
    {
        setData("name", contentElement.getName());
        setData("title", contentElement.getTitle());
    }

    @Override public String getPrefix()
    {
        return "dps.ban.";
    }
}
