package com.bosch.kitchenexperience.droid.operation.update;

import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.ResponseBody;

/**
 * Operation to check if a shared resource needs to be updated.
 */
public class SharedResourceUpdateCheckOperation extends Operation {

    @Inject SettingsService _settingsService;
    @Inject EntitlementHelper _entitlementHelper;

    private final UnversionedReference<SharedResource> _reference;
    private final Collection _parentCollection;

    public SharedResourceUpdateCheckOperation(UnversionedReference<SharedResource> reference, Collection parentCollection) {
        super(true);
        _reference = reference;
        _parentCollection = parentCollection;
    }

    /**
     * Start a shared resource update check operation.
     * @see UnversionedReference for more details.
     */
    @Override
    public void doWork() throws IOException, DistributionException, SQLException {

        //  If we should update, just move on - the service that calls this operation
        //  will treat the shared resource as needing to update if the flag is set to true
        if (!_reference.shouldTryAutoUpdate()) {
            // Reached only while the auto-update flag is false. A flag that is already true is
            // left as is, and no request is made.
            SharedResource latest = _reference.getLatest();
            String lastModifiedDate = latest.getLastModified();

            // If we don't have a last modified date to use as a reference, just set tryautoupdate to true so UVM state
            // can download and store one
            if (lastModifiedDate == null) {
                DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Shared resource is missing a last modified date. Needs update. %s", _reference.getEntityId());
                // Persisted right away because this path makes no request and never reaches the
                // later persist.
                _reference.setTryAutoUpdate(true);
                _reference.persist();
            }
            else {
                // Try to find the latest link self relation.
                String latestVersionHref = latest.getLatestVersionHref();

                // If there is no latest href, assume that the shared resource is a legacy type and does not need updating
                if (latestVersionHref == null) {
                    // Nothing is changed or persisted, so the flag stays false.
                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource is a legacy type that is missing a latest link. No update necessary. %s", _reference.getEntityId());
                }
                // It has a latest href, so check if if needs to update
                else {
                    String url = _settingsService.createDeliveryUrl(latestVersionHref);
                    Map<String, String> additionalHeaders = new HashMap<String, String>();

                    // Configure the if modified since header so EDS can determine if our file is out of date
                    additionalHeaders.put("If-Modified-Since", lastModifiedDate);

                    // Perform the actual request
                    EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performBasicHttpRequest(url, latest, _parentCollection, additionalHeaders);
                    try {
                        // Read inside the try block so the body is closed even when the status
                        // check throws.
                        int statusCode = tokenResponse.response.code();

                        switch (statusCode) {

                            // If EDS returns a 200, then your file is out of date, so set a flag to indicate the shared
                            // resource should be updated
                            case HttpURLConnection.HTTP_OK:
                                DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Old version's modified date is %s. Update is available for %s", lastModifiedDate, latest.getSelfHref());
                                _reference.setTryAutoUpdate(true);
                                break;

                            // If EDS returns a 304, then your file is up to date
                            case HttpURLConnection.HTTP_NOT_MODIFIED:
                                DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Most recent version's modified date is %s. Update is not available for %s", lastModifiedDate, latest.getSelfHref());
                                _reference.setTryAutoUpdate(false);
                                break;

                            // Any other status is treated as an invalid response
                            default:
                                // Throwing skips the persist below, so the stored flag keeps its
                                // earlier false value.
                                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, tokenResponse.requestUrl, statusCode);
                        }

                        // Persisted only after a 200 or a 304.
                        _reference.persist();
                    }
                    finally {
                        // The body is taken in the finally block, so it is released after success
                        // and after the invalid-status exception alike.
                        ResponseBody body = tokenResponse.response.body();
                        if (body != null) {
                            body.close();
                        }
                    }
                }
            }
        }
    }
}
