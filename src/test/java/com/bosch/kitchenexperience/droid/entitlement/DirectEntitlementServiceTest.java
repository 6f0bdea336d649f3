/*
 * Calls DirectEntitlementService's getToken at the server's /integrator path with a right and a
 * wrong password and checks the HTTP code and the token. The service is reached through
 * EntitlementService's _directEntitlementService field. The server runs once for the class, and
 * ANDROID_ID is set before each test.
 */
package com.bosch.kitchenexperience.droid.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import java.io.IOException;

import android.provider.Settings;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DirectEntitlementService signs in at the stand-in integrator, which checks the users file
 * stubs/server/data/entitlement/users.json.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectEntitlementServiceTest
{
    /**
     * Kept from start so the tests can build the integrator URL from getBaseUrl.
     */
    private static StandInServer _server;

    @BeforeClass
    public static void startServer() throws IOException
    {
        _server = StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer()
    {
        StandInServer.stop();
    }

    /** The analytics id the app sends as device id falls back to ANDROID_ID, which a device always has. */
    @Before
    public void setAndroidId()
    {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    private static DirectEntitlementService service()
    {
        // Reads the field straight off EntitlementService, which this test shares a package with.
        return MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class)._directEntitlementService;
    }

    @Test
    public void theRightPasswordGivesAToken() throws Exception
    {
        DirectEntitlementResponse response = service().getToken(_server.getBaseUrl() + "/integrator",
                "chef@kitchen.example", "sous-vide-42", "com.bosch.kitchenexperience.droid");

        // Success means status 200 together with a non-null, non-empty token.
        assertEquals(200, response.httpResponseCode);
        assertTrue(response.token != null && !response.token.isEmpty());
    }

    @Test
    public void aWrongPasswordGivesNoToken() throws Exception
    {
        DirectEntitlementResponse response = service().getToken(_server.getBaseUrl() + "/integrator",
                "chef@kitchen.example", "wrong-password", "com.bosch.kitchenexperience.droid");

        // A refused sign-in still returns a response object: its code is 401 and its token is
        // null.
        assertEquals(401, response.httpResponseCode);
        assertNull(response.token);
    }
}
