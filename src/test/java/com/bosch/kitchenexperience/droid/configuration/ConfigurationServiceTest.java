/*
 * Checks that SettingsService's endpoints are a StandInServer's base URL plus fixed paths, and
 * that ConfigurationService turns an error reply into an IOException whose message contains the
 * reply body. The server starts once before all tests and stops after the last one. Both tests
 * take SettingsService from the application graph. The second test reaches the service's private
 * _configurationService field by reflection and calls refreshEndpoints on a path the server does
 * not serve.
 */
package com.bosch.kitchenexperience.droid.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The configuration service is asked through SettingsService, at the URL application_settings.xml
 * names, and answered by the stand-in server on that port.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationServiceTest
{
    /**
     * Static so that the class-level start and stop share it; the tests read only its base URL.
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

    private static SettingsService settings()
    {
        // Looked up in the application graph on every call, so both tests reach the same graph the
        // app builds.
        return MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
    }

    @Test
    public void endpointsPointBackAtTheServer() throws Exception
    {
        SettingsService settings = settings();

        assertEquals(_server.getBaseUrl(), settings.getDeliveryEndpoint());
        assertEquals(_server.getBaseUrl() + "/ent", settings.getEntitlementEndpoint());
        assertEquals(_server.getBaseUrl() + "/log", settings.getLoggingEndpoint());
        assertEquals(_server.getBaseUrl() + "/amas", settings.getAuthEndpoint());
    }

    @Test
    public void anErrorReplyBecomesAnIOExceptionWithItsBody() throws Exception
    {
        // The field is private to SettingsService, so reflection is the only way in; if the field
        // is renamed, this fails with NoSuchFieldException before any request is made.
        Field field = SettingsService.class.getDeclaredField("_configurationService");
        field.setAccessible(true);
        ConfigurationService configurationService = (ConfigurationService) field.get(settings());

        try
        {
            configurationService.refreshEndpoints(_server.getBaseUrl() + "/no-such-service");
            fail("Expected IOException");
        }
        catch (IOException expected)
        {
            // The exception's message doubles as the assertion message, so a failure shows the
            // body that actually came back.
            assertTrue(expected.getMessage(), expected.getMessage().contains("Not found"));
        }
    }
}
