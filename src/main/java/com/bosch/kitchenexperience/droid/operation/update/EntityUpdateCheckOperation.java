package com.bosch.kitchenexperience.droid.operation.update;

import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EdgeAuthToken;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.model.enums.EntityType;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.VersionedEntityMimeTypes;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParserException;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.google.common.base.Strings;

import java.io.IOException;

import javax.inject.Inject;

import okhttp3.ResponseBody;

/**
 * Operation to check for and download an update to any object in the repository.
 */
public class EntityUpdateCheckOperation<T extends Entity> extends Operation<OperationProgress> {

    /**
     * Filled in by the generated inject adapter after the object exists, so these are still null
     * inside the constructor and are usable only from doWork onward.
     */
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntityFactory _entityFactory;
    @Inject VersionedEntityMimeTypes _versionedMimeTypes;
    @Inject EntitlementHelper _entitlementHelper;
    @Inject EntityDeliveryServiceParser _entityParser;

    private UnversionedReference<T> _reference;

    /**
     * Create a new EntityUpdateCheckOperation operation.
     *
     * @param entity The reference whose entity is checked for an update.
     */
    public EntityUpdateCheckOperation(UnversionedReference<T> entity) {
        super(true);
        _reference = entity;
        // The reference is used right away, so a null reference fails at construction rather than
        // when the operation runs.
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Initialized: %s", DpsLog.getName(_reference.getCurrent()));
    }

    @Override
    protected void doWork() throws Throwable {

        EntityDescriptor desc;
        T current = _reference.getCurrent();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(current));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Requested: %s", DpsLog.getName(current));

        // The implementation shown returns a descriptor or throws. Subclasses may override it, and
        // the null check covers an override that returns null.
        desc = getLatestVersion();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(current));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Response: %s", DpsLog.getName(current));

        // If we got back a descriptor, then do the update.
        if (desc != null) {

            // There are three outcomes. The same version only refreshes the edge auth token. A
            // similar version changes nothing but is still marked complete below. A different
            // version builds a new latest entity.
            if (current.isSame(desc)) {

                // Apply the new token details to the current object.
                // The other properties have not changed.
                // Store the edge auth details back to the database.
                current.setEdgeAuthToken(new EdgeAuthToken(desc.edgeAuthToken, desc.edgeAuthTokenTimestamp,
                    desc.edgeAuthTokenDuration, desc.edgeAuthTokenScope));
                current.backgroundPersist();
            }
            else if (!current.isSimilar(desc)) {

                // Only when there is an actual difference between the current and new descriptor do we
                // actually update the current.
                // Dependencies are only processed when the descriptor doesn't already have an entity.
                if (!_entityFactory.hasEntity(desc)) {

                    // Runs before the new entity is created, so sub-dependencies are ready first.
                    // If it throws, setLatest is skipped and the reference keeps its current
                    // entity.
                    processDependencies(desc);
                }

                // The factory figures out which entity class to instantiate for the descriptor
                @SuppressWarnings("unchecked") T entity = (T) _entityFactory.getOrCreateEntity(desc);
                // The entity is persisted before it becomes latest, so the reference never points
                // at an entity that was not saved.
                entity.persist();
                _reference.setLatest(entity);
            }
        }

        // Set the update completed flag whether or not a new version was found.
        _reference.setUpdateCompleted();
        // Reached only when nothing above threw. A failed request, a failed parse or a dependency
        // error leaves the update-completed flag unset.
        _reference.persist();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(current));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Done: %s", DpsLog.getName(current));
    }

    @Override
    public String getThreadDescription() {
        return _reference.toString();
    }

    /**
     * Query the EDS for the latest version of the given entity that the entitlement gives access to.
     * 
     * @return The latest version of the entity which the user has access to.
     * @throws IOException
     * @throws EntityDeliveryServiceParserException
     * @throws DistributionException if the response was not successful or had the wrong content type.
     */
    protected EntityDescriptor getLatestVersion() throws IOException, EntityDeliveryServiceParserException,
        DistributionException {
        // A latest href stored on the entity wins. Only a null or empty one falls back to a link
        // built from the type, name and segment.
        String latestVersionHref = _reference.getCurrent().getLatestVersionHref();
        if (Strings.isNullOrEmpty(latestVersionHref)) {
            // calculate the latest version link ourselves
            EntityType type = EntityType.parse(_reference.getCurrent());
            latestVersionHref = _httpUtils.createGetEntityHref(type, _reference.getCurrent().getName(),
                _settingsService.getSegmentName());
        }
        // Taken before the request is sent, so the token duration is measured from when the
        // request left. A timestamp taken after the response would shorten it by the round trip.
        long requestTimestampMillis = System.currentTimeMillis();
        String url = _settingsService.createDeliveryUrl(latestVersionHref);
        // Get the content type for the latest version of entity
        String mime = _versionedMimeTypes.getMimeType(_reference.getCurrent());
        // Make a call to the EDS with the given url
        EntitlementHelper.TokenResponse tokenResponse =
            _entitlementHelper.performMetadataHttpRequest(url, _reference.getCurrent(), mime);
        // Fetched before the try block so the finally block closes it on every path, including
        // parse errors and the thrown DistributionException.
        ResponseBody body = tokenResponse.response.body();
        try {
            if (tokenResponse.response.isSuccessful() && _httpUtils.isContentTypeValid(tokenResponse.response, mime)) {
                // Deserialize the JSON formatted response to get the latest version of entity
                EntityDescriptor desc = _reference.getCurrent().jsonToDescriptor(body.byteStream());
                // retrieve the token and expiration date from the header
                desc.edgeAuthToken = tokenResponse.response.header("x-dps-edgeauth-token");
                // The expires-at header must be present and numeric. Otherwise Long.valueOf throws
                // NumberFormatException, and the body is still closed.
                desc.edgeAuthTokenExpiration =
                    Long.valueOf(tokenResponse.response.header("x-dps-edgeauth-expires-at"));
                desc.edgeAuthTokenScope = tokenResponse.response.header("x-dps-edgeauth-scope");
                // Calculate the duration and timestamp from the expiration and the date header.
                _entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration(desc, requestTimestampMillis,
                    _httpUtils.getMillisecondsFromDateHeader(tokenResponse.response));
                return desc;
            }
            else {
                // if the response was not successful or if the content type is wrong, then throw the appropriate
                // exception
                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid EDS response", null,
                    tokenResponse.requestUrl, tokenResponse.response.code());
            }
        }
        finally {
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Check if we need to update any sub-dependencies before updating the given entity.
     * 
     * @param newDesc The latest version of the entity in question.
     * @throws Throwable
     */
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
    }
}
