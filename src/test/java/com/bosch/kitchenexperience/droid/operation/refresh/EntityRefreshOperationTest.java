package com.bosch.kitchenexperience.droid.operation.refresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.vo.LinkDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.PublicationDescriptor;
import com.bosch.kitchenexperience.droid.operation.OperationOwnerDelegate;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;
import com.bosch.kitchenexperience.droid.standin.StandInServer;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;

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
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @Test
    public void refreshReadsThePublicationAndAnUnknownArticleIsNotFound() throws Exception
    {
        Publication publication = refreshedPublication();
        assertFalse(publication.isShell());
        assertEquals("/publication/kitchen-sample/search?q={query}&embed={embed}", publication.getSearchHref());
        assertNotNull(publication.getTopLevelContent());

        EntitlementHelper entitlementHelper = MainApplication.getApplication().getApplicationGraph().get(EntitlementHelper.class);
        assertEquals(Collections.singletonList("sample.kitchen.masterclass"),
                entitlementHelper.getArticleProductIds("protected-masterclass"));
        try
        {
            entitlementHelper.getArticleProductIds("no-such-article");
            fail("Expected DistributionException");
        }
        catch (DistributionException expected)
        {
            assertEquals(ViewerExceptionCode.NOT_FOUND, expected.getErrorCode());
        }
    }

    /**
     * A publication document may leave out links and top-level content: the publication takes
     * it as the constructor does and keeps its top-level collection.
     */
    @Test
    public void aDocumentWithoutOptionalLinksOrTopLevelContentKeepsTheTopLevelCollection() throws Exception
    {
        Publication publication = refreshedPublication();
        CollectionElement topLevel = publication.getTopLevelContent();

        assertNull(Publication.getTopLevelContentDescriptor(new PublicationDescriptor()));

        PublicationDescriptor desc = new PublicationDescriptor();
        desc.selfHref = publication.getSelfHref();
        desc.links = new HashMap<String, LinkDescriptor>();
        desc.links.put("getEntity", link(publication.getGetEntityHref()));
        desc.links.put("logo", link(publication.getLogoHref()));
        PublicationDescriptor next = new PublicationDescriptor();
        next.selfHref = desc.selfHref + "0";
        next.links = desc.links;
        assertFalse(publication.isSimilar(next));

        // The same version without search, push or product-id links drops them.
        publication.updateWith(keyOf(publication), null, desc, true);
        assertNull(publication.getSearchHref());
        assertNull(publication.getPushEndpointHref());
        assertSame(topLevel, publication.getTopLevelContent());
    }

    /** As the collection screen does: refresh the shell, then move the reference to the latest. */
    private static Publication refreshedPublication() throws Exception
    {
        UnversionedReference<Publication> reference = MainApplication.getPublication();
        reference.getCurrent().refresh().waitForCompletion();
        reference.update(false);
        return reference.getCurrent();
    }

    private static LinkDescriptor link(String href)
    {
        LinkDescriptor link = new LinkDescriptor();
        link.href = href;
        return link;
    }

    /** The key its current operation would be handed. */
    private static ModificationKey keyOf(Entity<?> entity) throws ReflectiveOperationException
    {
        Field delegate = Entity.class.getDeclaredField("_operationOwnerDelegate");
        delegate.setAccessible(true);
        Field key = OperationOwnerDelegate.class.getDeclaredField("_modificationKey");
        key.setAccessible(true);
        return (ModificationKey) key.get(delegate.get(entity));
    }
}
