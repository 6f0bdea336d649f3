package com.bosch.kitchenexperience.droid.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.bosch.kitchenexperience.droid.InAppBrowserActivity;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.SharedResource;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;

/**
 * Utility class with some convenience methods to deal with URI issues such as combining relative and absolute URIs
 *
 */
public class UriUtils
{
    @Inject
    public UriUtils()
    {
    }
    
    public static Uri stringToAndroidUri(String uri)
    {
        return Uri.parse(uri);
    }
    
    /**
     * Combines a parent URI with a kid URI
     * 
     * @param parentUri the supplier parent for the URI to combine
     * @param kidUri the kid to combine
     * @return a combined URI
     * 
     */
    public static Uri resolveUri(Uri parentUri, String kidUri)
    {
        // A kid that parses as absolute, having its own scheme, is returned as is and the parent
        // is ignored.
        Uri result = stringToAndroidUri(kidUri);
        if (!result.isAbsolute())
        {
            Uri.Builder toUri = parentUri.buildUpon();
            toUri.appendEncodedPath(result.getEncodedPath());
            String fragment = result.getEncodedFragment();
            
            // a page number fragment on a PDF file uri needs to be added separately
            if ((parentUri.getScheme().equalsIgnoreCase("file")) && ((fragment == null) || (!kidUri.matches("^.*.[pP][dD][fF]#[0-9]+$"))))
            {
                // file parent and the relative uri is not a PDF with a page fragment
                result = Uri.withAppendedPath(parentUri, kidUri);
            }
            else
            {
                if (fragment != null)
                {
                    // uri contains fragment
                    toUri.encodedFragment(fragment);
                }
                
                // Only the non-file branch carries the kid's query over, and it replaces any query
                // already on the parent.
                String query = result.getEncodedQuery();
                if (query != null)
                {
                    // uri contains query parameters
                    toUri.encodedQuery(query);
                }
                
                result = toUri.build();
            }
        }
        
        return result;
    }
    
    /**
     * Converts a URI to a file instance. The supplied URI must be absolute and must have the scheme file.
     * 
     * @param uri
     *            the URI to convert to a file
     * @return a file instance from the URI
     * @throws IllegalArgumentException
     *             if the URI is relative or its scheme is not "file"
     * @throws NullPointerException
     *             if the uri argument is {@code null}
     */
    public static File fileFromUri(Uri uri)
    {
        if (uri == null)
        {
            throw new NullPointerException("URI must not be null.");
        }
        // A null or non-file scheme is rejected here too, so a content or http URI never reaches
        // the File constructor.
        if (uri.isRelative() || !isFileUri(uri))
        {
            throw new IllegalArgumentException("The URI must be an absolute file URI.");
        }
        return new File(uri.getPath());
    }
    
    /**
     * Generates a Content Provider compatible uri from a regular Android uri via the app provider
     *
     *
     * @param uri to convert to a content uri
     * @return content uri
     */
    public Uri getContentUriFromFileUri(Uri uri)
    {
        Context context = MainApplication.getAppContext();
        // The authority must match the provider declared for this package, or getUriForFile
        // throws.
        String authoritiesString = context.getPackageName() + ".provider";
        // will give an illegal argument exception if the uri is not an absolute file uri (via fileFromUri)
        File file = fileFromUri(uri);
        Uri contentUri = FileProvider.getUriForFile(context, authoritiesString, file);
        DpsLog.d(DpsLogCategory.UTILS, "Converted fileUri \"%s\" to contentUri \"%s\"", uri, contentUri);
        return contentUri;
    }
    
    /**
     * Checks if the given {@code uri}'s scheme is file.
     * 
     * @param uri
     *            the URI to check
     * @return <code>true</code> if the scheme of the given URI is <code>file</code>
     */
    public static boolean isFileUri(Uri uri)
    {
        return "file".equalsIgnoreCase(uri.getScheme());
    }
    
    /**
     * Checks if the given {@code uri}'s scheme is http or https.
     *
     * @param uri the URI to check
     * @return {@code true} if the scheme of the given URI is {@code http} or {@code https}
     */
    public static boolean isHttpUri(Uri uri)
    {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Checks if the given {@code uri} points to a local file with a scheme
     * of file and exists, or is not a file uri and either is not HTTP/HTTPS or has a network connection.
     *
     * @param uri the URI to check
     * @return {@code true} if the uri is locally resolvable, or has a connection, according to the conditions listed above
     */
    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils)
    {
        // For a file URI only existence counts and the network is never consulted; any non-HTTP
        // scheme counts as resolvable without checks.
        return
                (isFileUri(uri) && fileFromUri(uri).exists()) ||
                        (!isFileUri(uri) && (!isHttpUri(uri) || networkUtils.isOnline()));
    }
    
    /**
     * Combines two path parts into an absolute path
     * 
     * @param part1 the first part of the path
     * @param part2 the second part of the path
     * 
     * @return a path having composed of part1 and part2
     */
    public static String combinePathParts(String part1, String part2)
    {
        String result = null;
        // Exactly one side has the separator, so plain concatenation gives a single slash, e.g.
        // "a/" + "b" is "a/b".
        if ((part1.endsWith("/") && !part2.startsWith("/")) || (!part1.endsWith("/") && part2.startsWith("/")))
        {
            result = part1 + part2;
        }
        else if (part1.endsWith("/") && part2.startsWith("/"))
        {
            // Both sides have a slash, so one is dropped: "a/" + "/b" is "a/b". Only one leading
            // slash is removed, so "a/" + "//b" gives "a//b".
            result = part1 + part2.substring(1);
        }
        else
        {
            result = part1 + "/" + part2;
        }
        
        return result;
    }
    
    public static String getMimeType(Uri uri)
    {
        // File URIs take the extension from the last path segment; other URIs go through
        // MimeTypeMap, which works on the whole URL string.
        String extension = isFileUri(uri) ? FilenameUtils.getExtension(uri.getLastPathSegment()) : MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
    }
    
    /**
     * These statics are only set once static injection has run; until then handleUri's external
     * branch would fail with a null reference.
     */
    @Inject static ExternalIntentHandler _externalIntentHandler;
    
    @Inject static SharedResourceUtils _sharedResourceUtils;
    
    /**
     * Opens up the uri with the correct browser or native viewer
     * 
     * If {@code openInApp} is true and the mime type is unknown or HTML, the uri is opened in the in-app browser.
     * Otherwise it is handed to the external intent handler.
     * 
     * @param contentElement to which this file belongs
     * @param resource
     * @param uri
     * @param openInApp
     */
    public static void handleUri(ContentElement contentElement, Map<String, SharedResource> resource, Uri uri, boolean openInApp)
    {
        String mimeType = getMimeType(uri);
        DpsLog.d(DpsLogCategory.UTILS, "handleUri uri=%s, openInApp=%b, mimeType=%s", uri, openInApp, mimeType);
        // An unknown MIME type is treated as web content when opening in the app.
        if (openInApp && (mimeType == null || mimeType.toLowerCase(Locale.ENGLISH).contains("html")))
        {
            // open in browser: get current activity and start the in-app browser
            DpsLog.d(DpsLogCategory.UTILS, "Opening uri in the in-app browser.");
            Activity activity = MainApplication.getCurrentActivity();
            if (activity != null)
            {
                Intent browserIntent = new Intent(activity, InAppBrowserActivity.class);
                browserIntent.putExtra("url", uri.toString());
                
                // registers the article id that caused the webview to launch
                if (contentElement instanceof Article)
                {
                    browserIntent.putExtra("articleId", contentElement.getId());
                }
                else if (contentElement instanceof DynamicBanner)
                {
                    browserIntent.putExtra("dynamicBannerId", contentElement.getId());
                }
                
                // Only the resource ids go into the intent, in the map's iteration order.
                if (resource != null && !resource.isEmpty())
                {
                    // collect shared resource ids as string arrays for the intent call to InAppBrowserActivity
                    SharedResource[] resourceArray = new SharedResource[resource.size()];
                    resource.values().toArray(resourceArray);
                    String[] ids = new String[resourceArray.length];
                    for (int i = 0; i < ids.length; i++)
                    {
                        ids[i] = resourceArray[i].getId();
                    }
                    
                    browserIntent.putExtra("sharedResourceIds", ids);
                }
                
                // SINGLE_TOP reuses a browser already on top of the stack instead of stacking a
                // second one.
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(browserIntent);
            }
            else
            {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the currentActivity is null");
            }
        }
        else
        {
            // hand the uri to an external intent
            DpsLog.d(DpsLogCategory.UTILS, "Opening the uri with an external intent.");
            Uri uriToOpen = uri;
            // Only DynamicContent elements get their URI rewritten through the shared resources
            // before leaving the app.
            if (contentElement instanceof DynamicContent)
            {
                uriToOpen = _sharedResourceUtils.convertSharedResourceUri((DynamicContent)contentElement, resource, uri);
            }
            _externalIntentHandler.handleUri(uriToOpen);
        }
    }
}
