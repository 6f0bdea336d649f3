/*
 * Sends the app's permissions request to a local server and feeds the answer to AmasParser. The
 * server starts once before all tests and stops after them, so every test shares it on its default
 * port. requestPermissions builds each call from the application's dagger graph. Each test closes
 * its response in a finally block, so the connection is released even when an assertion fails.
 */
package com.bosch.kitchenexperience.droid.utils;

import static org.junit.Assert.assertEquals;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.model.preflight.MasterAccount;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import java.io.IOException;
import java.util.ArrayList;

import dagger.ObjectGraph;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The permissions request PreflightModel sends, with the access token of the Creative SDK sign-in
 * stand-in, answered by the stand-in AMAS (stubs/server/data/amas/accounts.json) and read by
 * AmasParser.
 */
@RunWith(RobolectricTestRunner.class)
public class AmasParserTest
{
    @BeforeClass
    public static void startServer() throws IOException
    {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer()
    {
        StandInServer.stop();
    }

    /**
     * Calls the settings' auth endpoint plus /permissions, passing the token as a Bearer
     * credential along with a fixed API key header. The call runs synchronously, and the caller
     * owns the response and must close it.
     */
    private static Response requestPermissions(String token) throws IOException
    {
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        HttpUtils httpUtils = graph.get(HttpUtils.class);
        Request request = httpUtils.createRequestBuilder()
                .url(graph.get(SettingsService.class).getAuthEndpoint() + "/permissions")
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("x-dps-api-key", "dps-int-Android-previewer")
                .build();
        return httpUtils.getHttpClient().newCall(request).execute();
    }

    @Test
    public void readsTheAccountsOfTheSignedInToken() throws Exception
    {
        // issueAccessToken yields the same token the server compares against, so this is the one
        // request it accepts.
        Response response = requestPermissions(AdobeAuthIdentityManagementService.issueAccessToken());
        try
        {
            assertEquals(200, response.code());
            // The body is read as a stream straight into the parser, which must happen before the
            // response is closed below.
            ArrayList<MasterAccount> accounts = MainApplication.getApplication().getApplicationGraph()
                    .get(AmasParser.class).parsePermissionResponse(response.body().byteStream());

            // Two accounts are expected, the first with two publications, so the parser keeps the
            // order in which the server lists them.
            assertEquals(2, accounts.size());
            assertEquals("Kitchen Publishing", accounts.get(0).getTitle());
            assertEquals(2, accounts.get(0).getPublications().size());
            assertEquals("kitchen-sample", accounts.get(0).getPublications().get(0).getId());
        }
        finally
        {
            response.close();
        }
    }

    @Test
    public void anotherTokenIsRefused() throws Exception
    {
        Response response = requestPermissions("not-the-signed-in-token");
        try
        {
            // Any token other than the issued one is turned away with 401, so no body is parsed
            // here.
            assertEquals(401, response.code());
        }
        finally
        {
            response.close();
        }
    }
}
