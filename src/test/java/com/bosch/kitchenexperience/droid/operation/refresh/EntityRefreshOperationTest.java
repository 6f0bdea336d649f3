package com.bosch.kitchenexperience.droid.operation.refresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import java.io.IOException;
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
 * A refresh of the publication shell reads the stand-in edge's publication document through
 * EntityDeliveryServiceParser; an entity the edge does not know is NOT_FOUND.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityRefreshOperationTest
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

    /** The device registers with its analytics id, which falls back to ANDROID_ID, as on a device. */
    @Before
    public void setAndroidId()
    {
        AppDriver.prepareDevice();
        // A fixed ANDROID_ID gives the device registration an id to fall back on.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @Test
    public void refreshReadsThePublicationAndAnUnknownArticleIsNotFound() throws Exception
    {
        // As the collection screen does: refresh the shell, then move the reference to the latest.
        UnversionedReference<Publication> reference = MainApplication.getPublication();
        // Waits until the refresh has finished. The reference still points at the old shell until
        // update moves it to the latest publication, so getCurrent must be read again afterwards.
        reference.getCurrent().refresh().waitForCompletion();
        reference.update(false);
        Publication publication = reference.getCurrent();
        assertFalse(publication.isShell());
        assertEquals("/publication/kitchen-sample/search?q={query}&embed={embed}", publication.getSearchHref());
        assertNotNull(publication.getTopLevelContent());

        EntitlementHelper entitlementHelper = MainApplication.getApplication().getApplicationGraph().get(EntitlementHelper.class);
        assertEquals(Collections.singletonList("sample.kitchen.masterclass"),
                entitlementHelper.getArticleProductIds("protected-masterclass"));
        try
        {
            // An id the edge does not know must throw; reaching fail means no exception was
            // raised. The caught exception must carry the NOT_FOUND code.
            entitlementHelper.getArticleProductIds("no-such-article");
            fail("Expected DistributionException");
        }
        catch (DistributionException expected)
        {
            assertEquals(ViewerExceptionCode.NOT_FOUND, expected.getErrorCode());
        }
    }
}
