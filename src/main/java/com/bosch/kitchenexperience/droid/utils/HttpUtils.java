package com.bosch.kitchenexperience.droid.utils;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.enums.EntityType;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@Singleton
public class HttpUtils  {

	/**
	 * Filled by field injection, both from the constructor's explicit graph inject and from the
	 * generated adapter, so it is set before any request is built.
	 */
	@Inject OkHttpClient _httpClient;
	
	/**
	 * Matches the shortest text between braces, so "{a}/{b}" yields two names, "a" and "b", rather
	 * than one name "a}/{b".
	 */
	private static final Pattern _templatePattern = Pattern.compile("\\{(.+?)\\}");

	/**
	 * Created lazily on the first header build and then reused, so every request from this
	 * instance shares one session id.
	 */
	private String _sessionId = null;
	/**
	 * Boxed so that "never set" stays distinct from false; getIsPreview treats null as false.
	 */
	private Boolean _isPreview = null;
	
	@Inject
	public HttpUtils() 
	{
		// Injects members from the application graph when the constructor is called directly; the
		// generated adapter injects the same field again after construction.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	/**
	 * Creates a Request builder with the preconfigured headers
	 */
	public Request.Builder createRequestBuilder()
	{
		return new Request.Builder().headers(getDpsHeaders());
	}

	public OkHttpClient getHttpClient()
	{
		return _httpClient;
	}

	private Headers getDpsHeaders()
	{
		// Not synchronized, so two threads building their first requests at the same moment may
		// each create a session id.
		if (_sessionId == null)
		{
			_sessionId = UUID.randomUUID().toString();
		}
		// A fresh id for every call, so every request builder gets its own request id.
		String requestId = UUID.randomUUID().toString();
		Headers.Builder hb = new Headers.Builder().add("x-dps-client-id", 
				"viewer_android_google").add("x-dps-client-version", MainApplication.getViewerVersion())
				.add("x-dps-client-session-id", _sessionId).add("x-dps-client-request-id", requestId)
				.add("x-dps-edgeauth","true");
		if (MainApplication.isPerformance())
		{
			hb.add("Pragma", "akamai-x-cache-on, akamai-x-cache-remote-on, akamai-x-check-cacheable, akamai-x-get-cache-key, akamai-x-get-extracted-values, akamai-x-get-nonces, akamai-x-get-ssl-client-session-id, akamai-x-get-true-cache-key, akamai-x-serial-no");
		}
		if (getIsPreview())
		{
			hb.add("x-dps-preview","true");
		}
		return hb.build();
	}

	/**
	 * Return the URI request parameters
	 * as URL encoded string.
	 */
	public String encodeUrlParameters(List<NameValuePair> nameValuePairs) 
	{
		StringBuilder result = new StringBuilder();
		try
		{
			for (NameValuePair param : nameValuePairs)
			{
				String encodedName = URLEncoder.encode(param.name, "UTF-8");
				// A null value is encoded as an empty value, so the pair still appears, as
				// "name=".
				String encodedValue = (param.value != null) ? 
					URLEncoder.encode(param.value, "UTF-8") : "";
				// An ampersand goes before every pair except the first; an empty list yields "".
				if (result.length() > 0)
				{
					result.append("&");
				}
				result.append(encodedName);
				result.append("=");
				result.append(encodedValue);
			}
		}
		catch (UnsupportedEncodingException e) 
		{
			DpsLog.wtf(DpsLogCategory.UTILS,e);
			// Returns "" rather than a partial string if encoding fails.
			return "";
		}
		return result.toString();
	}
	
	/**
	 * Gets if the response code is in the 200 range
	 */
	public static boolean isHttpSuccessful(int code)
	{
		return (code >= 200) && (code < 300);

	}
	
	public void setIsPreview(boolean isPreview)
	{
		_isPreview = isPreview;
	}
	
    /**
     * Adds an HTTP Accept header with the specified mimetype
     */
    public void addMimeType(Request.Builder requestBuilder, String mimetype)
    {
        if (mimetype != null)
        {
            requestBuilder.addHeader("Accept", mimetype);
        }
    }

	/**
	 * Validate that the content-type header matches something we expect
	 */
	public boolean isContentTypeValid(Response response, String expectedMimeType) 
	{
		boolean isValid = true;
		
		String actualMimeType = response.header("Content-Type");
		
		// The comparison is exact apart from case, so "text/html; charset=utf-8" does not match
		// "text/html".
		if (expectedMimeType == null || actualMimeType == null || !actualMimeType.equalsIgnoreCase(expectedMimeType))
		{
			DpsLog.e(DpsLogCategory.NETWORK, "HttpUtils.validateFromResponseHeader failed, expected=%s, actual=%s", expectedMimeType, actualMimeType != null ? actualMimeType : "");
			isValid = false;
		}
		
		return isValid;
	}	

	/**
	 * Expands the URI templates with the values in replacements map.
	 */
	public String expandTemplates(String href, Map<String, String> replacements)
	{
		String result;
		
		Matcher m = _templatePattern.matcher(href);
		StringBuffer sb = new StringBuffer();
		while (m.find()) 
		{
		    // A placeholder with no entry, or with an empty value, is replaced by "", and the
		    // braces are dropped.
		    String replacement = replacements.get(m.group(1));
		    try
			{
		    	// The value is URL-encoded first, so its slashes and spaces are escaped as well;
		    	// for example, "a b" becomes "a+b".
		    	m.appendReplacement(sb, 
		    		!Strings.isNullOrEmpty(replacement) ?
		    		URLEncoder.encode(replacement,"UTF-8") : "");
			}
			catch (UnsupportedEncodingException e) 
			{
				DpsLog.wtf(DpsLogCategory.UTILS,e);
				// On failure the whole href is "", with no partial expansion.
				return "";
			}
		}
	    m.appendTail(sb);
	    result = sb.toString();
	    
	    return result;
	}
	
	/**
	 * Create an getEntity href
	 * @param entityType entity type for href
	 * @param name entity name for href
	 * @param deviceSegment optional device segment for href
	 * @return the getEntity href, or null if entityType or name is null
	 */
	public String createGetEntityHref(EntityType entityType, String name, String deviceSegment)
	{
		String result = null;
		
		if (entityType != null && name != null)
		{
			Map<String,String> replacements = new HashMap<String, String>();
			replacements.put("entityType", entityType.toEdsIdString().toLowerCase());
			replacements.put("entityName", name);
			if (deviceSegment != null)
			{
				replacements.put("deviceSegment", deviceSegment);
			}

			// This needs a current publication that is a Publication; a template with no
			// {deviceSegment} ignores that value.
			result = expandTemplates(MainApplication.getPublication().getCurrent().getGetEntityHref(), replacements);
	
			if (entityType == EntityType.VIEW)
			{
				result = includeEmbedAllParam(result);
			}
		}
			
		return result;
	}
	
	
	/**
	 * Creates a findElement href for a given entity type
	 * @param entityType The entity type to create a findElement request for
	 * @param name The name of the produce to match
	 * @return The findElement href
	 */
	public String createFindElementHref(Collection collection, EntityType entityType, String name)
	{
		String result = null;
		
		if (collection != null && entityType != null && name != null)
		{
			String findElementTemplate = collection.getFindElementHref();
			if (findElementTemplate == null)
			{
				// A missing template is a hard error here, whereas a null collection, type or name
				// just returns null.
				throw new IllegalArgumentException("findElementHref is not provided in Collection " + collection.getId());
			}
			Map<String,String> replacements = new HashMap<String, String>();
			replacements.put("entityType", entityType.toEdsIdString().toLowerCase());
			replacements.put("entityName", name);
	
			result = expandTemplates(findElementTemplate, replacements);
		}
		
		return result;
	}
	
	public String createSearchHref(String searchText)
	{
		// Expands {query} and {embed}; a null searchText is expanded to "".
		String result = MainApplication.getPublication().getCurrent().getSearchHref();
		
		Map<String,String> replacements = new HashMap<String, String>();
		replacements.put("query", searchText);
		replacements.put("embed", "all");

		result = expandTemplates(result, replacements);

		return result;		
	}
	
	public String createGetArticleProductIdsHref(String entityName)
	{
		String result = null;
		String getProductsOfArticlesTemplate = MainApplication.getPublication().getCurrent().getGetArticleProductIdsHref();
		// Returns null when the publication has no template for this.
		if (getProductsOfArticlesTemplate != null)
		{
			Map<String, String> replacements = new HashMap<String, String>();
			replacements.put("entityName", entityName);
			result = expandTemplates(getProductsOfArticlesTemplate, replacements);
		}
		return result;
	}

	public String includeEmbedAllParam(String originalHref)
	{
		String returnString = originalHref;

		// replace() rewrites every "?", not only the first; any existing embed=all is kept as it
		// is.
		if (originalHref.contains("?"))
		{
			if (!originalHref.contains("embed=all"))
			{
				// For example, "/v?x=1" becomes "/v?embed=all&x=1".
				returnString = originalHref.replace("?", "?embed=all&");
			}
		}
		else
		{
			returnString = originalHref + "?embed=all";
		}

		return returnString;
	}
	
	private boolean getIsPreview()
	{
		return _isPreview == null ? false : _isPreview;
	}
	

	/**
	 * Adds headers to the specified Request.Builder.
	 *
	 * @param requestBuilder The Request.Builder to update.
	 * @param headers The headers to add.
	 */
	public void addHeaders(Request.Builder requestBuilder, List<NameValuePair> headers)
	{
		if (headers != null)
		{
			for (NameValuePair nv : headers)
			{
				// addHeader keeps existing values of the same name, whereas setHeaders below
				// replaces them.
				requestBuilder.addHeader(nv.name, nv.value);
			}
		}
	}

	/**
	 * Sets headers for the specified Request.Builder.
	 *
	 * @param requestBuilder The Request.Builder to update.
	 * @param headers The headers to add.
	 */
	public void setHeaders(Request.Builder requestBuilder, List<NameValuePair> headers)
	{
		if (headers != null)
		{
			for (NameValuePair nv : headers)
			{
				requestBuilder.header(nv.name, nv.value);
			}
		}
	}

	/**
	 * Gets the "Date" header from the specified response, and returns it as milliseconds since Jan 1, 1970,
	 * or -1 if the header is missing.
	 */
	public long getMillisecondsFromDateHeader(Response response)
	{
		Date d = response.headers().getDate("Date");
		return (d == null) ? -1 : d.getTime();
	}
}
