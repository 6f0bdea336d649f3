/*
 * Fetches an article's product ids from the delivery service and writes them into the article.
 * doWork turns the article's product ids href into a delivery URL and sends an entitled metadata
 * request for the publication's current version. On a successful response with the expected
 * content type it parses the body into a descriptor holding only product ids. Any other response
 * is logged, reported as an article update error, and ends the operation with an IOException.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.logging.LoggingService;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.VersionedEntityMimeTypes;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;

import java.io.IOException;

import javax.inject.Inject;

import okhttp3.ResponseBody;

public class RefreshProductIdsOperation extends Operation<OperationProgress>
{
    
	/**
	 * Filled by the members injector after construction; all five are null until then.
	 */
	@Inject SettingsService _settingsService;
	@Inject HttpUtils _httpUtils;
	@Inject LoggingService _loggingService;
	@Inject EntityDeliveryServiceParser _entityParser;
	@Inject EntitlementHelper _entitlementHelper;
    private final Article _article;
    
    public RefreshProductIdsOperation(final Article article)
    {
        super(true);
        _article = article;
    }
    
    @Override
    protected void doWork() throws Throwable
    {
    	// Falls back to the article id when it has no name.
    	DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds: %s", _article.getName() != null ? _article.getName() : _article.getId());

    	String productIdsHref = _article.getProductIdsHref();
    	String productIdsUrl = _settingsService.createDeliveryUrl(productIdsHref);
    	EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performMetadataHttpRequest(
    			productIdsUrl, 
    			_article.getPublication().getCurrent(), 
    			VersionedEntityMimeTypes.PRODUCT_IDS);

        ResponseBody body = tokenResponse.response.body();

        try {
        	// Both a 2xx status and a valid product ids content type are required; either failing
        	// takes the error branch.
        	if (tokenResponse.response.isSuccessful() && _httpUtils.isContentTypeValid(tokenResponse.response, VersionedEntityMimeTypes.PRODUCT_IDS)) {
                final ArticleDescriptor articleDescriptor = new ArticleDescriptor();
                articleDescriptor.productIds = _entityParser.parseProductIds(body.byteStream());
                _article.updateWith(_key, this, articleDescriptor, false);
            } else {
                // The status code goes both into the log line and, as a string, into the client
                // event payload.
                String code = Integer.toString(tokenResponse.response.code());
                DpsLog.e(DpsLogCategory.DELIVERY, "Invalid product ids response" + tokenResponse.response.code());

                LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
                clientEventPayload.httpStatusCode = code;
                clientEventPayload.message = "Invalid product ids response";

                _loggingService.createLogBuilder()
                            .setEntityId(_article.getId())
                            .setClientEvent(LoggingService.ClientEvent.ArticleUpdateError)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                            .setPayload(clientEventPayload)
                            .send();
                // The body text is read into the exception before the finally block closes the
                // body; the throw also skips the completion log below.
                throw new IOException(body.string());
            }
        } finally {
            // Closes the response body on both the success and the failure path.
            if (body != null)
                body.close();
        }

    	DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds Done: %s", _article.getName() != null ? _article.getName() : _article.getId());
    }
}
