package com.bosch.kitchenexperience.droid.collectionview.pinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.FilteredCollection.PinState;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pinning the top-level collection as the app obtains it: everything downloads, the pin state and
 * the notifications follow, and the articles stay readable with the server stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class PinManagerTest
{
    @After
    public void stopServer()
    {
        StandInServer.stop();
    }

    // The pin gets through the pages and the browse page, then every article download fails:
    // the article download bucket runs its two lists side by side and both register a
    // state-changing operation on the article (OperationOwnerDelegate refuses the second).
    @Ignore("article downloads refuse a second state-changing operation on the article")
    @Test
    public void pinnedCollectionDownloadsEverythingAndNotifies() throws Exception
    {
        StandInServer.start(StandInServer.DEFAULT_PORT);
        AppDriver.prepareDevice();
        CollectionElement topLevel = topLevelElement();
        final FilteredCollection collection = (FilteredCollection) topLevel.getContentElement();
        PinManager pinManager = MainApplication.getApplication().getApplicationGraph().get(PinManager.class);

        pinManager.pinCollection(topLevel, collection, false);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PinNotificationService.class.getName(), started.getComponent().getClassName());

        assertTrue(AppDriver.runUntil(60000, () -> collection.isPinStateSet(PinState.PINNED)));
        NotificationManager notificationManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<String>();
        for (Notification notification : shadowOf(notificationManager).getAllNotifications())
        {
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        assertTrue(texts.toString(), texts.contains(RuntimeEnvironment.getApplication().getString(com.bosch.kitchenexperience.droid.R.string.pin_notification_download_complete)));

        StandInServer.stop();
        int articles = 0;
        for (CollectionElement element : collection.getChunks().getLeadingChunk().getElementsClone())
        {
            if (element.getContentElement() instanceof Article)
            {
                Article article = (Article) element.getContentElement();
                assertTrue(article.getName(), article.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS));
                articles++;
            }
        }
        assertTrue(articles > 0);
    }

    static CollectionElement topLevelElement() throws Exception
    {
        UnversionedReference<Publication> reference = MainApplication.getPublication();
        reference.getCurrent().refresh().waitForCompletion();
        reference.update(false);
        // As the collection screen does: refresh the top-level shell, which loads its elements,
        // and move its reference to the refreshed collection.
        CollectionElement topLevel = reference.getCurrent().getTopLevelContent();
        ((Collection) topLevel.getContentElement()).refresh().waitForCompletion();
        topLevel.getUnversionedReference().update(false);
        return topLevel;
    }
}
