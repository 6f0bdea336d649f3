/*
 * Sends one client event through the LoggingService from the application graph. It then polls the
 * StandInServer's recorded events until one carries the same entityId, and checks its code, its
 * account and its data. The server is started once for the class and stopped after all of its
 * tests.
 */
package com.bosch.kitchenexperience.droid.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import java.io.IOException;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A client event sent through LoggingService reaches the logging endpoint the configuration names,
 * with the project as account.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingServiceTest
{
    private static StandInServer _server;

    @BeforeClass
    public static void startServer() throws IOException
    {
        // The returned server is kept so that the test can read its recorded events.
        _server = StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer()
    {
        StandInServer.stop();
    }

    @Test
    public void aClientEventIsRecorded() throws Exception
    {
        MainApplication.getApplication().getApplicationGraph().get(LoggingService.class).createLogBuilder()
                .setEntityId("urn:kitchen-sample:article:html-recipe")
                .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                .setMessage("disk full")
                .send();

        Map<String, String> event = null;
        // Sending does not finish within the call, so the check polls up to 100 times with 50 ms
        // sleeps, about five seconds; the last matching event in a pass wins.
        for (int i = 0; i < 100 && event == null; i++)
        {
            for (Map<String, String> logged : _server.getLoggedEvents())
            {
                if ("urn:kitchen-sample:article:html-recipe".equals(logged.get("entityId")))
                {
                    event = logged;
                }
            }
            Thread.sleep(50);
        }

        assertTrue("no event logged", event != null);
        assertEquals("ArticleDownloadError", event.get("code"));
        // The account is the project name taken from the entity id's namespace in the
        // configuration, not anything set on the builder.
        assertEquals("kitchen-sample", event.get("accountId"));
        // The message only has to appear inside data, which may hold more than the message.
        assertTrue(event.get("data"), event.get("data").contains("disk full"));
    }
}
