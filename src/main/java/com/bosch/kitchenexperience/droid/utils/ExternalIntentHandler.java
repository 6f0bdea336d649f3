package com.bosch.kitchenexperience.droid.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker;
import com.bosch.kitchenexperience.droid.articlemodel.parser.OverlayType;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton holding injected helpers; every public method returns false rather than throwing when
 * nothing can open the target.
 */
@Singleton
public class ExternalIntentHandler {

    @Inject
    AnalyticsTracker _tracker;

    @Inject
    FileUtils _fileUtils;

    @Inject
    UriUtils _uriUtils;

    @Inject
    public ExternalIntentHandler() {
        // The constructor injects its own fields from the application graph, so the fields are
        // already set when the adapter's injectMembers runs again and overwrites them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Only http uris are tracked, and always as opened in the device browser, before any attempt
     * to open them; the click is counted even if handleUri later returns false. The overlay id and
     * type are not used.
     */
    public boolean handleUriWithAnalytics(final Uri uri, final String overlayRemotePublicId, final OverlayType type) {
        if (UriUtils.isHttpUri(uri)) {
            _tracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
        }

        return handleUri(uri);
    }

    /**
     * Attempts to open a URI with an external intent.
     *
     * @param uri The uri to open.
     * @return True if an activity can be started to handle the uri. False if no activity could be started.
     */
    public boolean handleUri(final Uri uri) {
        boolean didOpenIntent = false;
        boolean isFileUri = UriUtils.isFileUri(uri);
        Uri workingUri = uri;

        if (isFileUri) {
            String path = uri.getPath();
            File file = new File(path);
            // A file uri whose decoded path does not exist is retried once with its url-escaped
            // form, for files whose names on disk hold escape sequences.
            if (!_fileUtils.fileExists(file)) {

                // Escape the path.
                String escapedPath = _fileUtils.getEscapedPath(path);

                // If the escaped path is the same, give up.
                if (path.equals(escapedPath)) {
                    DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "File path does not exist. %s", path);
                    return false;
                }

                // Check to see if the escaped path is a legit file.
                File escapedFile = new File(escapedPath);
                if (!_fileUtils.fileExists(escapedFile)) {
                    DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "File path and escaped file path do not exist. Unable to open with external intent. path=\"%s\", escapedPath=\"%s\"", path, escapedPath);
                    return false;
                }

                // Store the escaped uri.
                workingUri = Uri.fromFile(escapedFile);

                // From here on workingUri, not uri, is used, so the intent, log and mime type
                // refer to the escaped file.
                DpsLog.w(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Initial uri did not exist. Escaped path \"%s\" to \"%s\" to get a valid file.", path, escapedPath);
            }
        }

        String mimeType = UriUtils.getMimeType(workingUri);
        DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Opening uri with an external intent. uri=%s, mimeType=%s", workingUri, mimeType);

        // Generate an intent to open the uri.
        if (isFileUri && mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html")) {

            DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Attempting to open the uri in a web browser.");

            // Intent to open in chrome.
            Intent chromeIntent = new Intent(Intent.ACTION_VIEW);
            // File uris are turned into content uris with a read grant, because other apps are
            // given no direct file access to this app's storage.
            Uri contentUri = _uriUtils.getContentUriFromFileUri(workingUri);
            chromeIntent.setDataAndType(contentUri, mimeType);
            chromeIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // An explicit component is set, so the intent resolves only if that exact activity is
            // installed; handleIntent's resolve check then skips a missing browser.
            chromeIntent.setClassName("com.android.chrome", "com.android.chrome.Main");

            // Intent to open with the internal browser.
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(contentUri, mimeType);
            viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            viewIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

            // Try chrome first, then fall back to the internal browser.
            if (handleIntent(chromeIntent) || handleIntent(viewIntent)) {
                didOpenIntent = true;
            }
        }
        else {
            DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Attempting to open the uri with a generic VIEW intent.");

            Intent externalIntent = new Intent();
            externalIntent.setAction(Intent.ACTION_VIEW);

            // For file uris, pass a content uri and grant read permission.
            if (UriUtils.isFileUri(workingUri)) {
                Uri contentUri = _uriUtils.getContentUriFromFileUri(workingUri);
                externalIntent.setDataAndType(contentUri, mimeType);
                externalIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            else {
                externalIntent.setData(workingUri);
            }

            if (handleIntent(externalIntent)) {
                didOpenIntent = true;
            }
        }

        if (!didOpenIntent) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No available activity for %s", workingUri);
        }

        return didOpenIntent;
    }

    /**
     * Handles the external intent.
     * @param intent The intent to execute.
     * @return True if an activity could be started for the intent, false if no activity could be found.
     */
    public boolean handleIntent(final Intent intent) {
        boolean didHandleIntent = false;

        // Uses the current activity rather than the application context, so no NEW_TASK flag is
        // needed; with no foreground activity nothing is started and false is returned.
        Context context = MainApplication.getCurrentActivity();
        if (context == null) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: %s", intent.getDataString());
        }
        else {
            didHandleIntent = handleIntent(intent, context);
        }

        return didHandleIntent;
    }

    /**
     * Handles the external intent.
     * @param intent The intent to execute.
     * @param context The context to use for the intent.
     * @return True if an activity could be started for the intent, false if no activity could be found.
     */
    private boolean handleIntent(final Intent intent, final Context context) {
        boolean didHandleIntent = false;

        // Resolving first avoids relying on the exception; an empty or null list means false with
        // no start attempt.
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        if (resolveInfo != null && !resolveInfo.isEmpty()) {
            try {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
            }
            finally {
                // Set in finally, so an ActivityNotFoundException after a successful resolve still
                // returns true.
                didHandleIntent = true;
            }
        }
        else {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
        }

        return didHandleIntent;
    }
}
