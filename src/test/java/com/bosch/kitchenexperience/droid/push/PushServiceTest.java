/*
 * Follows push opt-in through to a tapped notification with the StandInServer running. It
 * refreshes the publication and sets the opt-in, then runs the RegistrationIntentService that
 * opt-in queued. It waits until the server records a device whose token ends with the sender id.
 * It then broadcasts a push message from that sender and runs the listener service that the
 * broadcast queued. Finally it checks the posted notification's text and that it opens
 * CollectionActivity marked as coming from push. Robolectric only records started services, so
 * each service is built and started by hand from the recorded intent.
 */
package com.bosch.kitchenexperience.droid.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.library.settings.AcknowledgementActivity;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opting in to push registers the instance id token with the push registration endpoint the
 * publication names; a push message then posts a notification that opens the collection screen
 * with dpsIntentSource=push.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest
{
    @After
    public void stopServer()
    {
        // The server is started inside the test, and stopping it here frees the port even if an
        // assertion failed.
        StandInServer.stop();
    }

    @Test
    public void optInRegistersTheTokenAndAPushMessageIsNotified() throws Exception
    {
        StandInServer server = StandInServer.start(StandInServer.DEFAULT_PORT);
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.launch(new Intent(app, AcknowledgementActivity.class));
        // As the collection screen does before it opts in: the publication is refreshed.
        UnversionedReference<Publication> publication = MainApplication.getPublication();
        // The refresh is awaited before update, so the reference is updated only once the
        // publication, which names the registration endpoint, has been reloaded.
        publication.getCurrent().refresh().waitForCompletion();
        publication.update(false);

        MainApplication.getApplication().getApplicationGraph().get(PushService.class).setUserPushOptIn(true);
        // Opt-in only queues the registration service, so its recorded intent is taken and run
        // below.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        // Registration reaches the server over the network asynchronously, so the test polls for
        // up to 20 s.
        assertTrue(AppDriver.runUntil(20000, () -> !server.getRegisteredPushDevices().isEmpty()));
        Map<String, String> device = server.getRegisteredPushDevices().get(0);
        String sender = app.getString(R.string.gcm_defaultSenderId);
        // The token is the failure message, so a mismatch shows the token actually received.
        assertTrue(device.get("deviceToken"), device.get("deviceToken").endsWith(":" + sender));
        assertEquals(sender, device.get("androidProjectNumber"));

        // The package-scoped broadcast reaches only this app's receiver, and "from" matches the
        // registered sender.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", sender).putExtra("message", "New recipes are in"));
        // The looper runs 50 ms so the receiver handles the broadcast and queues the listener
        // service.
        AppDriver.run(50);
        Intent message = shadowOf(app).getNextStartedService();
        assertEquals(DpsGcmListenerService.class.getName(), message.getComponent().getClassName());
        Robolectric.buildService(DpsGcmListenerService.class, message).create().startCommand(0, 2);

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("New recipes are in", shadowOf(notification).getContentText().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CollectionActivity.class.getName(), tap.getComponent().getClassName());
        // The extra lets the collection screen tell a push launch from other launches.
        assertEquals("push", tap.getStringExtra("dpsIntentSource"));
    }
}
