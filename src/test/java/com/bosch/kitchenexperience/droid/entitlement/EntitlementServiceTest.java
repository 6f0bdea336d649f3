/*
 * Exercises EntitlementService from the application graph against StandInServer's sample accounts.
 * refreshProjectInfo comes first, then refreshEntitlements loads product ids, and isEntitled reads
 * the cached entitlement of one product. Before sign-in only BASICS is entitled; after
 * authenticate, MASTERCLASS is too. An unknown token gives UNAUTHORIZED, and a forged receipt
 * gives INVALID_PURCHASE and grants nothing.
 */
package com.bosch.kitchenexperience.droid.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.purchasing.Receipt;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import android.provider.Settings;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * EntitlementService against the stand-in entitlement server and its sample accounts
 * (stubs/server/data/entitlement): who is entitled to what follows the signed-in user, and a
 * receipt whose signature does not check is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class EntitlementServiceTest
{
    /**
     * Product ids the server's sample data knows; the tests expect BASICS to be entitled without
     * sign-in and MASTERCLASS only after it.
     */
    private static final String MASTERCLASS = "sample.kitchen.masterclass";
    private static final String BASICS = "sample.kitchen.basics";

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

    /** The analytics id the app sends as device id falls back to ANDROID_ID, which a device always has. */
    @Before
    public void setAndroidId()
    {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    private static EntitlementService service()
    {
        return MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
    }

    private static boolean isEntitled(EntitlementService service, String productId)
    {
        // Asks for one product at a time. Both a null result and an entitlement whose
        // isEntitlement is false count as not entitled.
        Entitlement entitlement = service.getExistingEntitlement(Collections.singletonList(productId));
        return entitlement != null && entitlement.isEntitlement();
    }

    @Test
    public void signingInEntitlesTheUsersProducts() throws Exception
    {
        EntitlementService service = service();
        // Project info is refreshed before entitlements are read or tokens are used, and the first
        // test also checks that it yields a project access ticket.
        service.refreshProjectInfo();
        assertNotNull(service.getProjectAccessTicket());

        service.refreshEntitlements(Arrays.asList(MASTERCLASS, BASICS));
        assertTrue(isEntitled(service, BASICS));
        assertTrue(!isEntitled(service, MASTERCLASS));

        assertTrue(service.authenticate("chef@kitchen.example", "sous-vide-42", null));
        // Entitlements are refreshed again after sign-in, because the check at the top still
        // reflects the signed-out refresh.
        service.refreshEntitlements(Collections.singletonList(MASTERCLASS));
        assertTrue(isEntitled(service, MASTERCLASS));
    }

    @Test
    public void anUnknownAuthTokenIsUnauthorized() throws Exception
    {
        EntitlementService service = service();
        service.refreshProjectInfo();

        try
        {
            service.authenticateWithToken("not-a-token-the-integrator-gave");
            // fail throws AssertionError, which the catch below does not take, so the test fails
            // if the call returns normally.
            fail("Expected EntitlementException");
        }
        catch (EntitlementException expected)
        {
            assertEquals(ViewerExceptionCode.UNAUTHORIZED, expected.getErrorCode());
        }
    }

    @Test
    public void aReceiptWithAForgedSignatureIsAnInvalidPurchase() throws Exception
    {
        EntitlementService service = service();
        // The purchase data is well-formed JSON, and only the signature "forged" is invalid, so
        // the refusal comes from the signature check.
        Receipt receipt = new Receipt("{\"productId\":\"" + MASTERCLASS + "\",\"purchaseToken\":\"t\",\"orderId\":\"o\","
                + "\"packageName\":\"com.bosch.kitchenexperience.droid\",\"purchaseTime\":0,\"purchaseState\":0}", "forged");

        try
        {
            service.addReceipt(receipt);
            fail("Expected EntitlementException");
        }
        catch (EntitlementException expected)
        {
            assertEquals(ViewerExceptionCode.INVALID_PURCHASE, expected.getErrorCode());
        }
        // Refreshing after the refused receipt shows it left MASTERCLASS unentitled.
        service.refreshEntitlements(Collections.singletonList(MASTERCLASS));
        assertTrue(!isEntitled(service, MASTERCLASS));
    }
}
