package com.bosch.kitchenexperience.droid.operation.helpers;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.ContentVisibilityResponse;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.model.Layout;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.ContentDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.ElementsDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LayoutDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LinkDescriptor;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.operation.VersionedEntityMimeTypes;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;
import com.bosch.kitchenexperience.droid.operation.exceptions.OperationException;
import com.bosch.kitchenexperience.droid.operation.refresh.EntityRefreshOperation;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParserException;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.ResponseBody;

@Singleton
public class CollectionDependencyHelper {

    @Inject
    EntityDeliveryServiceParser _entityParser;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    SettingsService _settingsService;
    @Inject
    HttpUtils _httpUtils;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    EntitlementHelper _entitlementHelper;

    @Inject
    public CollectionDependencyHelper() {
    }

    /**
     * Fills in elements, layout and content visibility on the descriptor, running the network work
     * in parallel and blocking the calling thread until all of it ends. If any task fails, the
     * last recorded exception is thrown and the descriptor is left unchanged.
     */
    public void updateDependencies(final CollectionDescriptor desc, final Collection collection, final boolean isTopLevelCollection,
            final boolean shouldCheckForContentVisibility) throws Exception {
        final boolean shouldUpdateElementsAndLayout;
        // Inline elements and layout skip both requests; the layout is persisted here so the later
        // lookup finds it without a fetch.
        if (desc.elements != null && desc.layout != null) { // Both Elements and Layout are in the desc.
            shouldUpdateElementsAndLayout = false;
            desc.isShell = false; // Set isShell to false since we don't need to fetch the desc if we have both elements
            // and layout.

            // If there are card templates in the desc, we must then assign them to the layout, since they're needed
            // later.
            if (desc.cardTemplates != null) {
                desc.layout.cardTemplates = desc.cardTemplates;
                desc.layout.isShell = false;
            }

            // Create and persist layout so we don't have to make a request for it later on.
            Layout layout = _entityFactory.getOrCreateLayout(desc.layout);
            layout.persist();
        } else {
            // Elements or Layout are missing from the desc, so both are requested through their links.
            shouldUpdateElementsAndLayout = true;
        }

        // One count per task started: 2 for elements and layout, plus 1 for visibility. Example:
        // both flags true gives 3; both false gives 0 and await returns at once.
        final CountDownLatch latch = new CountDownLatch((shouldCheckForContentVisibility ? 1 : 0) + (shouldUpdateElementsAndLayout ? 2 : 0));
        final AtomicReference<ElementsDescriptor> elementsDesc = new AtomicReference<>();
        final AtomicReference<ContentVisibilityResponse> contentVisibilityResponse = new AtomicReference<>();
        // Shared by all tasks; a later failure overwrites an earlier one, so only one cause is
        // reported.
        final AtomicReference<Exception> exception = new AtomicReference<>();

        if (shouldUpdateElementsAndLayout) {

            if (desc.links == null) {
                // Thrown before any task is queued, so the latch is never awaited with counts that
                // nothing will release.
                throw new Exception("No links in Collection descriptor.");
            }

            // Get the elements and layout link out of the descriptor for the remaining code.
            final LinkDescriptor elementsLink = desc.links.get("elements");
            final LinkDescriptor layoutLink = desc.links.get("layout");

            // Request Elements
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Requesting Elements: %s", desc.name);
                    try {
                        // A missing elements link is not an error: the task just counts down and
                        // desc.elements keeps its old value.
                        if (elementsLink != null) {

                            String elementsUrl = _settingsService.createDeliveryUrl(elementsLink.href);
                            String requestedMimeType = VersionedEntityMimeTypes.VIEW_ELEMENTS;
                            EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performMetadataHttpRequest(elementsUrl, collection, requestedMimeType);

                            ResponseBody body = tokenResponse.response.body();
                            // Use 'finally' to ensure we close the streams
                            try {
                                DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Response: %s", desc.name);
                                // Check the headers to ensure we got everything correctly
                                if (!tokenResponse.response.isSuccessful() || !_httpUtils.isContentTypeValid(tokenResponse.response, requestedMimeType)) {
                                    exception.set(new Exception("Elements update failed", new Exception("Invalid Server Response: " + tokenResponse.response.code())));
                                } else {
                                    elementsDesc.set(_entityParser.parseElements(body.byteStream()));
                                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Done Parsing: %s", desc.name);
                                }
                            } finally {
                                if (body != null) {
                                    body.close();
                                }
                            }
                        }
                    } catch (IOException | EntityDeliveryServiceParserException | DistributionException e) {
                        exception.set(new Exception("Elements update failed", e));
                    } finally {
                        // Counting down in finally keeps await from hanging when the request or
                        // parsing throws.
                        latch.countDown();
                    }
                }
            });

            // Request Layout
            _executor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (layoutLink != null) {
                            // This local desc shadows the collection descriptor for the rest of
                            // the task.
                            LayoutDescriptor desc = _entityParser.linkToLayoutDescriptor(layoutLink);
                            Layout layout = _entityFactory.getOrCreateLayout(desc);
                            try {
                                // A persist failure is recorded but the refresh below still runs.
                                layout.persist();
                            } catch (SQLException e) {
                                exception.set(e);
                            }
                            if (layout.isShell()) {
                                try {
                                    // Refresh and wait for the refresh to complete.
                                    EntityRefreshOperation op = layout.refresh();
                                    // Blocks this executor thread until the layout refresh ends,
                                    // so the latch covers the whole layout load.
                                    op.waitForCompletion();
                                    if (!op.getState().equals(OperationState.COMPLETED)) {
                                        exception.set(new Exception("Failed to update Layout"));
                                    }

                                } catch (InterruptedException e) {
                                    exception.set(new Exception("Layout update was interrupted", e));
                                } catch (OperationException e) {
                                    exception.set(new Exception("Layout update didn't start correctly", e));
                                }
                            }
                        }
                    } finally {
                        // Only the caught exceptions are recorded; anything else still releases
                        // the latch but leaves no recorded failure.
                        latch.countDown();
                    }
                }
            });
        }

        if (shouldCheckForContentVisibility) {

            // Request Content Visibility
            _executor.execute(new Runnable() {

                @Override
                public void run() {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check: %s", desc.name);
                    try {
                        // Returns null when the collection has no restricted map, and then the
                        // descriptor's visibility is left as is.
                        contentVisibilityResponse.set(checkRestrictedContentVisibility(desc));
                    } catch (IOException e) {
                        exception.set(new Exception("Check content visibility failed", e));
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }

        // Waits with no timeout; a task that never finishes blocks the caller forever.
        latch.await();

        if (exception.get() != null) {
            throw exception.get();
        }

        // If elements were not found, do not update the elements.
        if (elementsDesc.get() != null) {
            desc.elements = elementsDesc.get();
        }

        if (contentVisibilityResponse.get() != null) {
            desc.contentVisibilityResponse = contentVisibilityResponse.get();
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check Done: %s", desc.name);
        }

        // Runs after desc.elements is set, because the top level check reads those elements.
        if (isTopLevelCollection) {
            updateTLCDependencies(desc);
        }
    }

    public ContentVisibilityResponse checkRestrictedContentVisibility(CollectionDescriptor desc) throws IOException {
        return desc.restrictedCollectionMap != null ? _entitlementService.getContentVisibility(desc.restrictedCollectionMap) : null;
    }

    /**
     * Used to make sure that the first viewable entity of the top level collection has its content loaded.
     * Only elements of type collection and article are considered viewable, so the first element which is an
     * instance of {@link CollectionDescriptor} or {@link ArticleDescriptor} is refreshed if it is still a shell.
     *
     * @param desc
     * @throws Exception
     */
    private void updateTLCDependencies(CollectionDescriptor desc) throws Exception {
        // Get the first viewable content descriptor from the elements in the descriptor
        ContentDescriptor cd = getFirstViewableContentDescriptor(desc.elements);
        // An empty or missing elements list fails the whole top level update.
        if (cd == null) { // this means there is no list item to be shown in the top level collection
            throw new Exception("Top level collection " + desc.title + " does not contain any viewable elements");
        }

        // Check if the descriptor has already been cached
        Entity firstViewableEntity = _entityFactory.getOrCreateEntity(cd);

        // If entity does not have a descriptor, grab content for it
        if (firstViewableEntity != null && firstViewableEntity.isShell()) {
            try {
                // Refresh and wait for the refresh to complete.
                EntityRefreshOperation op = firstViewableEntity.refresh();
                // Blocks the caller until the first viewable entity's content is loaded.
                op.waitForCompletion();
                if (!op.getState().equals(OperationState.COMPLETED)) {
                    throw new Exception("Failed to update first top level entity");
                }

            } catch (InterruptedException e) {
                throw new Exception("Entity update was interrupted", e);
            } catch (OperationException e) {
                throw new Exception("Entity update didn't start correctly", e);
            }
        }
    }

    /**
     * We return the first {@link ArticleDescriptor} or {@link CollectionDescriptor} from the descriptor passed in. This
     * does not mean it is the first item in the collection not containing restrictions that will be displayed in the TOC,
     * but it will be the first item in the collection which is a {@link CollectionDescriptor} or an
     * {@link ArticleDescriptor} for which we must preload the descriptor.
     *
     * @param elementsDescriptor
     * @return {@link ContentDescriptor}
     */
    private ContentDescriptor getFirstViewableContentDescriptor(ElementsDescriptor elementsDescriptor) {
        if (elementsDescriptor != null) {
            // Order matters: the first collection or article in list order wins, even if later
            // items come before it on screen.
            for (ContentDescriptor descriptor : elementsDescriptor.elements) {
                if (descriptor instanceof CollectionDescriptor || descriptor instanceof ArticleDescriptor) {
                    return descriptor;
                }
            }
        }
        return null;
    }
}
