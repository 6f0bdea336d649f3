/*
 * Exercises the proofing service the way a desktop tool would. It resolves ENABLE_PROOFING by
 * action alone and checks the manifest exports ProofingService. It starts the service and checks
 * the foreground notification's id and that the notification opens ProofingActivity. It finds the
 * NSD registration by name and type to learn the socket port, then sends two line commands over
 * one connection. Finally it sends DISABLE_PROOFING to the same controller and checks that the
 * service stopped itself and unregistered. It also polls until connections to the port are
 * refused.
 */
package com.bosch.kitchenexperience.droid.proofing;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.bosch.kitchenexperience.droid.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Proofing as a desktop tool drives it: ENABLE_PROOFING, resolved by the manifest's filter, starts
 * the exported service in the foreground, the service registers itself by NSD, and the tool asks
 * its socket for the device name and account on one connection; the notification opens
 * ProofingActivity; DISABLE_PROOFING stops it all.
 */
@RunWith(RobolectricTestRunner.class)
public class ProofingServiceTest {

    @Test
    public void enableAnswersOverTheRegisteredSocketAndDisableStops() throws Exception {
        AppDriver.prepareDevice();
        ShadowBuild.setManufacturer("acme");
        // With the lowercase manufacturer "acme" and this model, the device name asserted below is
        // "Acme Tablet 7", so the manufacturer's first letter comes back capitalised and joined to
        // the model by a space.
        ShadowBuild.setModel("Tablet 7");
        AdobeAuthManager.sharedAuthManager().login();

        // The desktop tool's intent names only the action: the manifest's filter resolves it.
        Intent enable = new Intent("dps.action.ENABLE_PROOFING");
        // Resolving by the bare action proves the intent filter is declared; with no match,
        // resolveService yields null and this line throws.
        ServiceInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveService(enable, 0).serviceInfo;
        assertEquals(ProofingService.class.getName(), resolved.name);
        assertTrue(resolved.exported);
        // startCommand takes flags 0 and start id 1; the disable command later uses start id 2 on
        // the same service instance.
        ServiceController<ProofingService> controller = Robolectric.buildService(ProofingService.class, enable).create().startCommand(0, 1);
        ProofingService service = controller.get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification has to carry exactly this id for the test to pass.
        assertEquals(40083, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(ProofingActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        ShadowNsdManager nsd = shadowOf((NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo query = new NsdServiceInfo();
        query.setServiceName("DPS Preflight");
        query.setServiceType("_http._tcp.");
        NsdManager.RegistrationListener listener = nsd.getRegistrationListener(query);
        // The service picks its own port, so the test reads it from what the service registered
        // under this name and type.
        int port = nsd.getRegisteredServiceInfo(listener).getPort();

        Socket client = new Socket("127.0.0.1", port);
        // The 5 s read timeout makes a missing reply fail the test instead of hanging it.
        client.setSoTimeout(5000);
        // Auto-flush sends each println at once; otherwise the service would wait for a command
        // that was never sent.
        PrintWriter out = new PrintWriter(client.getOutputStream(), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
        out.println("getDeviceName");
        assertEquals("Acme Tablet 7", in.readLine());
        // The second command goes over the same connection, so the service has to keep answering
        // line by line, one reply per command.
        out.println("getAccount");
        assertEquals("local-user@AdobeID", in.readLine());
        client.close();

        controller.withIntent(new Intent("dps.action.DISABLE_PROOFING")).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A null listener for the same query means the service unregistered itself from NSD when
        // it stopped.
        assertNull(nsd.getRegistrationListener(query));
        // The listening thread closes its server socket as it ends, soon after the stop.
        Socket refused = new Socket();
        // Closing the server socket happens on another thread, so the loop retries every 50 ms for
        // up to 5 s. refused starts non-null and becomes null on the first refused connection,
        // which ends the loop.
        for (long end = System.currentTimeMillis() + 5000; refused != null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            try {
                new Socket("127.0.0.1", port).close();
            } catch (java.net.ConnectException expected) {
                refused = null;
            }
        }
        assertNull(refused);
    }
}
