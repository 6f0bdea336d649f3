/*
 * Singleton helper that builds and routes the pinning notifications. sendServiceAction starts
 * PinNotificationService with an action intent, and the builder, manager and NAVTO intent
 * factories used by that service are here. The swipeable download-result notifications are posted
 * under the hash of the collection's entity id, which dismissSwipeableDownloadNotification later
 * cancels. Their large icon is taken from Glide's disk cache when a thumbnail is already stored
 * there. isRecoverableException classifies distribution failures by their error and HTTP codes.
 */
package com.bosch.kitchenexperience.droid.collectionview.pinning;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.glide.DpsDiskLruCacheWrapper;
import com.bosch.kitchenexperience.droid.glide.DpsOriginalKey;
import com.bosch.kitchenexperience.droid.image.BitmapFactory;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;
import com.bosch.kitchenexperience.droid.utils.UiUtils;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.EmptySignature;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.PINNING;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

@Singleton
public class PinUtils
{
    private final SettingsService _settingsService;
    private final BitmapFactory _bitmapFactory;

    @Inject
    public PinUtils(SettingsService settingsService, BitmapFactory bitmapFactory)
    {
        _settingsService = settingsService;
        _bitmapFactory = bitmapFactory;
    }

    public void sendServiceAction(String action, String packageName, String canonicalClassName)
    {
        DpsLog.d(PINNING, "Sending intent with action %s", action);
        Intent intent = new Intent(action);
        // The explicit component means only the named service receives the intent. Starting it
        // through the application context means callers need no context of their own.
        intent.setClassName(packageName, canonicalClassName);
        MainApplication.getAppContext().startService(intent);
    }

    public NotificationCompat.Builder createNotificationBuilder(Context context)
    {
        return new NotificationCompat.Builder(context);
    }

    public NotificationManager getNotificationManager(Context context)
    {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Intent getNavToIntent(Collection collection)
    {
        return new Intent("dps.action.NAVTO", Uri.parse("navto://collection/" + collection.getName() + "?openTo=browsePage"));
    }

    /**
     * Posts one auto-cancelling notification per collection. A tap sends NAVTO to
     * PinNotificationService, and FLAG_ONE_SHOT lets the PendingIntent fire only once.
     */
    private void showDownloadNotification(Collection collection, String subTitle, int smallDrawable)
    {
        Context context = MainApplication.getAppContext();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        notificationBuilder.setCategory(Notification.CATEGORY_PROGRESS);
        notificationBuilder.setSmallIcon(smallDrawable);
        // The icon is added only when a cached thumbnail is found and decodes; otherwise the
        // notification has no large icon.
        setNotificationLargeIcon(notificationBuilder, collection);
        notificationBuilder.setContentTitle(collection.getTitle() == null ? "" : collection.getTitle());
        notificationBuilder.setContentText(subTitle);

        Intent navto = getNavToIntent(collection);
        navto.setClassName(PinNotificationService.PACKAGE_NAME, PinNotificationService.CANONICAL_CLASS_NAME);
        // Every collection uses request code 0, but the data URI differs per collection, so the
        // PendingIntents stay distinct.
        notificationBuilder.setContentIntent(PendingIntent.getService(context, 0, navto, PendingIntent.FLAG_ONE_SHOT));
        notificationBuilder.setAutoCancel(true);

        // dismissSwipeableDownloadNotification cancels this same id, and a later result for the
        // same collection replaces this notification.
        int notificationId = collection.getEntityId().hashCode();
        getNotificationManager(context).notify(notificationId, notificationBuilder.build());
    }

    public void showDownloadCompletedNotification(Collection collection)
    {
        String subTitle = MainApplication.getResourceString(R.string.pin_notification_download_complete);
        // Uses the system download-done icon; the two failure variants below use the warning icon.
        showDownloadNotification(collection, subTitle, android.R.drawable.stat_sys_download_done);
    }

    public void showDownloadFailedNoInternetNotification(Collection collection)
    {
        String subTitle = MainApplication.getResourceString(R.string.pin_notification_no_internet);
        showDownloadNotification(collection, subTitle, android.R.drawable.stat_sys_warning);
    }

    public void showDownloadFailedContentNotFoundNotification(Collection collection)
    {
        String subTitle = MainApplication.getResourceString(R.string.pin_notification_content_not_found);
        showDownloadNotification(collection, subTitle, android.R.drawable.stat_sys_warning);
    }

    public void dismissSwipeableDownloadNotification(Collection collection)
    {
        NotificationManager notificationManager = getNotificationManager(MainApplication.getAppContext());
        // Cancels by the same entity id hash used when posting; nothing happens if no such
        // notification is showing.
        notificationManager.cancel(collection.getEntityId().hashCode());
    }

    private void setNotificationLargeIcon(NotificationCompat.Builder notificationBuilder, Collection collection)
    {
        Context context = MainApplication.getAppContext();
        // The target is a 64dp square, converted to pixels for the current screen density.
        int desiredPixels = UiUtils.dpToPx(context.getResources().getDisplayMetrics(), 64);

        File file = null;
        // Tries each thumbnail size in turn and stops at the first one Glide already has on disk;
        // nothing is downloaded here.
        List<String> hrefs = collection.getDynamicThumbnailHref().getHrefsForAllSizes();
        for (String href : hrefs)
        {
            String wallThumbnailUrl;
            try
            {
                wallThumbnailUrl = _settingsService.createDeliveryUrl(collection.getId(), href);
            }
            catch (IOException e)
            {
                DpsLog.e(PINNING, e, "Failed to create url for notification icon for collection \"%s\"", collection.getName());
                // A URL failure for one href skips only that size.
                continue;
            }
            GlideUrl glideUrl = new GlideUrl(wallThumbnailUrl);
            // Looks up the cached original file by the URL's cache key with an empty signature.
            DpsOriginalKey key = new DpsOriginalKey(glideUrl.getCacheKey(), EmptySignature.obtain());
            // When the cache wrapper is absent, no file is found for any href, so no icon is set.
            if (DpsDiskLruCacheWrapper.get() != null)
            {
                file = DpsDiskLruCacheWrapper.get().get(key);
            }
            if (file != null)
            {
                DpsLog.d(PINNING, "Found glide cached thumbnail for href %s", href);
                break;
            }
        }
        if (file != null)
        {
            // Decoded to the 64dp target without using a bitmap pool; a null result leaves the
            // icon unset.
            Bitmap sizedBitmap = _bitmapFactory.decodeFileWithoutBitmapPool(file, desiredPixels, desiredPixels);
            if (sizedBitmap != null)
            {
                DpsLog.d(PINNING, "Setting large icon to notification - width=%d, height=%d, collection=%s", sizedBitmap.getWidth(), sizedBitmap.getHeight(), collection.getName());
                notificationBuilder.setLargeIcon(sizedBitmap);
            }
            else
            {
                DpsLog.d(PINNING, "Failed to decode bitmap for file %s", file);
            }
        }
        else
        {
            DpsLog.d(PINNING, "Glide did not have a cached thumbnail to display for the download notification for collection \"%s\"", collection.getName());
        }
    }

    public boolean isRecoverableException(DistributionException exception)
    {
        ViewerExceptionCode errorCode = exception.getErrorCode();
        int responseCode = exception.getResponseCode();

        // Recoverable cases are: network unavailable, not enough space, HTTP 401 or 403, or
        // BAD_RESPONSE with a code of 500 or higher. Example: BAD_RESPONSE with 404 gives false,
        // and with 503 gives true.
        return errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE ||
               errorCode == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD ||
               responseCode == HTTP_UNAUTHORIZED ||
               responseCode == HTTP_FORBIDDEN ||
               (errorCode == ViewerExceptionCode.BAD_RESPONSE && responseCode >= 500);
    }
}
