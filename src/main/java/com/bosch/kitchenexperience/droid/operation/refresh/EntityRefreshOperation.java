/*
 * Fetches an entity's current metadata from the delivery service and applies it to the local
 * model. doWork builds the delivery URL from the entity's self href (or, for a collection, its
 * latest-version href), requests it with the entity's versioned MIME type, checks the response and
 * parses it into a descriptor. It copies the EdgeAuth token headers into that descriptor and runs
 * the processDependencies hook that subclasses override. It then either merges the descriptor into
 * this entity or, when the descriptor describes another version, persists that entity and points
 * the unversioned reference at it. Rejected responses are logged and thrown as a
 * DistributionException.
 */
package com.bosch.kitchenexperience.droid.operation.refresh;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.logging.LoggingService;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.vo.DynamicContentDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.VersionedEntityMimeTypes;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.PerformanceLogger;

import javax.inject.Inject;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * {@link EntityRefreshOperation} refreshes the metadata for an {@link Entity} from the delivery service.
 */
public class EntityRefreshOperation extends Operation<OperationProgress>
{

  /**
   * The injected fields are set by the member injector, not by the constructor, so they must be
   * filled before doWork runs, which uses them without null checks.
   */
  @Inject
  HttpUtils _httpUtils;
  @Inject
  SettingsService _settingsService;
  @Inject
  EntityFactory _entityFactory;
  @Inject
  LoggingService _loggingService;
  @Inject
  VersionedEntityMimeTypes _versionedMimeTypes;
  @Inject
  EntitlementHelper _entitlementHelper;
  @Inject
  EntityDeliveryServiceParser _entityParser;

  private final Entity _entity;

  public EntityRefreshOperation(Entity entity)
  {
    super(true);
    _entity = entity;
  }

  @Override
  protected void doWork() throws Throwable
  {
    DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Started: %s", DpsLog.getName(_entity));
    DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Started: %s", DpsLog.getName(_entity));

    // The start and end calls are paired by their label string, so both branches here must build
    // exactly the same keys as the matching branches after the request.
    if (MainApplication.isPerformance())
    {
      if (_entity instanceof Publication)
      {
        PerformanceLogger.startTimeStamp("PUBLICATION",
            "Publication Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
      }
      else
      {
        PerformanceLogger.startTimeStamp("ENTITY_REQUEST",
            "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
      }
    }
    // Only collections switch to the latest-version href, and only when one is known; every other
    // entity type is always fetched from its own self href.
    String href = _entity.getSelfHref();
    String latestHref = _entity.getLatestVersionHref();
    if (_entity instanceof Collection && latestHref != null)
    {
      href = latestHref;
    }

    // Get the times we need to coordinate EdgeAuth token expiration with server time
    long requestTimestampMillis = System.currentTimeMillis();
    String url = _settingsService.createDeliveryUrl(href);
    String mimeType = _versionedMimeTypes.getMimeType(_entity);
    // The returned TokenResponse carries both the HTTP response and the URL that was requested;
    // that URL is the one cited in error reports.
    EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, _entity, mimeType);

    DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Response: %s", DpsLog.getName(_entity));
    DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Response: %s", DpsLog.getName(_entity));
    if (MainApplication.isPerformance())
    {
      if (_entity instanceof Publication)
      {
        PerformanceLogger.endTimeStamp("PUBLICATION",
            "Publication Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
      }
      else
      {
        PerformanceLogger.endTimeStamp("ENTITY_REQUEST",
            "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
      }
    }

    // The body is taken before the try so the finally block closes it on every path, including the
    // exceptions thrown for bad responses, parse failures or dependency processing.
    ResponseBody body = tokenResponse.response.body();
    try
    {
      // A status outside 200 to 299 and a content type that does not match the requested MIME type
      // are both treated as an invalid response.
      if (!tokenResponse.response.isSuccessful() || !_httpUtils.isContentTypeValid(tokenResponse.response, mimeType))
      {
        throw createDistributionException(tokenResponse.requestUrl, tokenResponse.response);
      }

      // If parsing yields null, nothing is updated or persisted, but the body is still closed and
      // the completion is still logged.
      EntityDescriptor desc = _entity.jsonToDescriptor(body.byteStream());
      DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done Parsing: %s", DpsLog.getName(_entity));
      DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Parsed: %s", DpsLog.getName(_entity));
      if (desc != null)
      {
        // Set the entity descriptor EdgeAuth token information based on the response header data
        desc.edgeAuthToken = tokenResponse.response.header("x-dps-edgeauth-token");
        // Long.valueOf throws NumberFormatException when the expires-at header is missing or not
        // numeric, which ends the refresh before anything is persisted.
        desc.edgeAuthTokenExpiration = Long.valueOf(tokenResponse.response.header("x-dps-edgeauth-expires-at"));
        desc.edgeAuthTokenScope = tokenResponse.response.header("x-dps-edgeauth-scope");
        // The local time taken before the request and the server Date header in milliseconds are
        // both passed, so the parser can turn the server-side expiry into a device-side timestamp
        // and duration.
        _entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration(desc, requestTimestampMillis,
            _httpUtils.getMillisecondsFromDateHeader(tokenResponse.response));

        // The hook runs before the version check and before any persist call below, so an
        // exception from a subclass stops the refresh without saving this entity or a new version.
        processDependencies(desc);
        // The other-version branch is taken only when the descriptor differs and the entity is not
        // a search collection; a search collection is always updated in place.
        if (!_entity.isSame(desc)
            && (!(_entity instanceof Collection) || !((Collection) _entity).isSearch()))
        {
          // A dynamic content descriptor in this branch is reported and thrown through the same
          // path as a failed HTTP response.
          if (desc instanceof DynamicContentDescriptor)
          {
              throw createDistributionException(tokenResponse.requestUrl, tokenResponse.response);
          }
          else
          {
              // The new version gets its own persisted entity; the current entity is left
              // unchanged.
              Entity entity = _entityFactory.getOrCreateEntity(desc);
              entity.persist();
              // We don't have the latest version, so track the new latest from entity
              UnversionedReference<Entity> reference = UnversionedReference.getDao().queryForId(_entity.getEntityId());
              // A reference is created only for an unversioned entity that has none yet; a
              // versioned entity with no reference gets no latest-version tracking.
              if ((reference == null) && (!entity.isVersioned()))
              {
                  reference = _entityFactory.getOrCreateUnversionedReference(_entity.getEntityId(), _entity);
              }
              if (reference != null)
              {
                  reference.setLatest(entity);
              }
          }
        }
        else
        {
          // Same version, or a search collection: the descriptor is merged into the existing
          // entity, which is then saved.
          _entity.updateWith(_key, this, desc, false);
          _entity.persist();
        }
      }
    }
    finally
    {
      if (body != null)
      {
        body.close();
      }
    }
    DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done: %s", DpsLog.getName(_entity));
    DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Done: %s", DpsLog.getName(_entity));
  }

  /**
   * Logs an UpdateError client event carrying the status code and response text, then returns the
   * exception for the caller to throw; for example a 404 gives a payload httpStatusCode of "404"
   * and a BAD_RESPONSE exception with code 404.
   */
  private DistributionException createDistributionException(String requestUrl, Response response)
  {
    String errorMessage = "Invalid EDS response: " + response.toString();
    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
    payload.httpStatusCode = Integer.toString(response.code());
    payload.message = errorMessage;
    _loggingService.createLogBuilder(
    ).setEntityId(_entity.getId()
    ).setClientEvent(LoggingService.ClientEvent.UpdateError
    ).setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse
    ).setPayload(payload
    ).send();
    return new DistributionException(ViewerExceptionCode.BAD_RESPONSE, errorMessage, null, requestUrl, response.code());
  }

  /**
   * Override this method in derived classes to process more specific dependencies at the same time the original
   * {@link #_entity} is refreshed.
   *
   * @param newDesc - The {@link EntityDescriptor} from EDS that describes the changes that were detected.
   */
  protected void processDependencies(EntityDescriptor newDesc) throws Throwable
  {
  }

  @Override
  public String getThreadDescription()
  {
    // Threads running this operation are described by the entity being refreshed.
    return _entity.toString();
  }
}
