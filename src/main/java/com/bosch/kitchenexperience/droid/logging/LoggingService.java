/*
 * Sends client error events to a configured logging server as query parameters, off the caller's
 * thread. The detailed logClientEvent flattens its arguments, plus any payload, into a
 * space-separated key=value string and passes it to the short overload. That overload turns the
 * event and error type into a code and description and queues sendClientEventInBackground on the
 * executor. sendClientEvent adds device and session parameters, skips empty fields, makes a GET
 * request, and logs a failure status or IOException without rethrowing it. createLogBuilder offers
 * the same detailed call as a fluent builder.
 */
package com.bosch.kitchenexperience.droid.logging;

import android.os.Build;

import com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.NameValuePair;
import com.bosch.kitchenexperience.droid.utils.UriUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A service to send logs/data.
 */
@Singleton
public class LoggingService
{
    @Inject
    SettingsService _settingsService;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    AnalyticsTracker _analyticsTracker;

    @Inject
    BackgroundExecutor _backgroundExecutor;

    @Inject
    public LoggingService()
    {
    }

    /**
     * Logs an error code and message to the logging endpoint.
     */
    public void logClientEvent(String entityId, ClientEvent event, ClientEventErrorType errorType, String data)
    {
        // A null event becomes a null code, which sendClientEvent then leaves out of the query.
        String eventString = (event == null ? null : event.toString());
        Map<String, String> description = new HashMap<String, String>();
        // A null error type yields a null value that getKeyValuePairsString skips, so the
        // description is "" and is not sent.
        description.put("errorType", errorType == null ? null : errorType.toString());
        String descriptionString = getKeyValuePairsString(description);

        sendClientEventInBackground(entityId, eventString, descriptionString, data);
    }

    /**
     * Logs an error code and message to the logging endpoint.
     */
    public void logClientEvent(String entityId, ClientEvent event, ClientEventErrorType errorType,
            String integratorId, String articleId, String responseSizeExpected, String responseSizeActual,
            String message, ClientEventUnderlyingReason reason, ClientEventPayload payload)
    {
        // A HashMap sets no key order, so the pairs in data may appear in any order; null values
        // are dropped when formatted.
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("articleId", articleId);
        dataMap.put("integratorId", integratorId);
        dataMap.put("responseSizeActual", responseSizeActual);
        dataMap.put("responseSizeExpected", responseSizeExpected);
        dataMap.put("message", message);
        dataMap.put("underlayingReason", reason == null ? null : reason.toString());
        String data = getKeyValuePairsString(dataMap);

        // The payload is joined after one space even when data is empty, giving for example "
        // httpStatusCode=404".
        if (payload != null)
        {
            String payLoadString = getKeyValuePairsString(payload.getPropertiesMap());
            data = data + " " + payLoadString;
        }

        logClientEvent(entityId, event, errorType, data);
    }

    public LoggingServiceParameterBuilder createLogBuilder()
    {
        return new LoggingServiceParameterBuilder(this);
    }

    /**
     * Moves the network call onto the executor so callers on the UI thread are not blocked.
     */
    protected void sendClientEventInBackground(final String entityId, final String code, final String description, final String data)
    {
        Runnable runner = new Runnable()
        {
            public void run()
            {
                sendClientEvent(entityId, code, description, data);
            }
        };

        _backgroundExecutor.execute(runner);
    }

    protected void sendClientEvent(final String entityId, final String code, final String description, final String data)
    {
        try
        {
            // A null or empty endpoint turns off sending: nothing is built or requested.
            String endpont = _settingsService.getLoggingEndpoint();
            if (!Strings.isNullOrEmpty(endpont))
            {
                List<NameValuePair> params = getDefaultQueryParams();
                if (!Strings.isNullOrEmpty(entityId))
                {
                    params.add(new NameValuePair("entityId", entityId));
                }
                if (!Strings.isNullOrEmpty(code))
                {
                    params.add(new NameValuePair("code", code));
                }
                if (!Strings.isNullOrEmpty(description))
                {
                    params.add(new NameValuePair("description", description));
                }
                if (!Strings.isNullOrEmpty(data))
                {
                    params.add(new NameValuePair("data", data));
                }

                // The trailing "?" lets the encoded parameters follow the path directly.
                String url = UriUtils.combinePathParts(endpont, "/logClientEvent?");
                Request request = _httpUtils.createRequestBuilder().url(url + _httpUtils.encodeUrlParameters(params)).build();
                // execute blocks until a response arrives, which is acceptable here because this
                // runs on the executor thread.
                Response response = _httpUtils.getHttpClient().newCall(request).execute();
                ResponseBody body = response.body();
                // The body is closed in finally, whether or not the status was successful, so the
                // response's resources are released.
                try
                {
                    if (!response.isSuccessful())
                    {
                        DpsLog.w(DpsLogCategory.LOGGING, "Unsuccessful response code [%d] received from logging server.", response.code());
                    }
                }
                finally
                {
                    if (body != null)
                    {
                        body.close();
                    }
                }
            }
        }
        catch (IOException e)
        {
            // Only IOException is caught here; a network failure is logged and the event is lost.
            DpsLog.w(DpsLogCategory.LOGGING, e, "Error while logging using logClientEvent");
        }
    }

    /**
     * Returns a fresh mutable list holding six fixed parameters, which sendClientEvent then
     * appends to.
     */
    protected List<NameValuePair> getDefaultQueryParams()
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new NameValuePair("clientId", _deviceUtils.getDeviceName()));
        params.add(new NameValuePair("sessionId", _analyticsTracker.getDeviceId()));
        params.add(new NameValuePair("clientOs", Build.VERSION.RELEASE));
        params.add(new NameValuePair("clientVersion", _deviceUtils.getMarketingVersion()));
        params.add(new NameValuePair("appId", _deviceUtils.getApplicationId()));
        params.add(new NameValuePair("accountId", _settingsService.getProjectId()));

        return params;
    }

    /**
     * Appends "key=value " for each non-null value, then cuts the trailing space: {a="1", b=null,
     * c="2"} gives "a=1 c=2 ", trimmed to "a=1 c=2". An empty or all-null map returns "", and an
     * empty string value still gives "key=".
     */
    protected String getKeyValuePairsString(Map<String, String> map)
    {
        String result = "";
        String sep = " ";
        Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry<String, String> entry = iter.next();
            if (entry.getValue() != null)
            {
                result = result + String.format("%s=%s", entry.getKey(), entry.getValue()) + sep;
            }
        }
        if (!Strings.isNullOrEmpty(result))
        {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    /**
     * toString returns the string given to each constant, which is what goes out as the event
     * code.
     */
    public enum ClientEvent
    {
        ArticleDownloadError("ArticleDownloadError"),
        ArticleManifestError("ArticleManifestError"),
        ArticleParseError("ArticleParseError"),
        ArticleUpdateError("ArticleUpdateError"),
        DynamicBannerDownloadError("DynamicBannerDownloadError"),
        DynamicBannerManifestError("DynamicBannerManifestError"),
        DynamicBannerParseError("DynamicBannerParseError"),
        DownloadError("DownloadError"),
        EntitlementError("EntitlementError"),
        EntitlementUpdateError("EntitlementUpdateError"),
        UpdateError("UpdateError");

        private String _event;

        ClientEvent(String event)
        {
            this._event = event;
        }

        public String toString()
        {
            return this._event;
        }
    };

    /**
     * toString returns the constant's string, which becomes the errorType value in the
     * description.
     */
    public enum ClientEventErrorType
    {
        xmlParse("xmlParse"),
        jsonParse("jsonParse"),
        entitlement("entitlement"),
        unexpectedResponse("unexpectedResponse"),
        failureResponse("failureResponse"),
        missingData("missingData"),
        extraction("extraction");

        private String _type;

        ClientEventErrorType(String type)
        {
            this._type = type;
        }

        public String toString()
        {
            return this._type;
        }
    }

    /**
     * toString returns the constant's string, sent as the underlayingReason entry in data.
     */
    public enum ClientEventUnderlyingReason
    {
        CannotParseResponse("CannotParseResponse"),
        RequestFailed("RequestFailed"),
        MD5Mismatch("MD5Mismatch"),
        ArticleSizeMismatch("ArticleSizeMismatch"),
        ArticleDownloadFailed("ArticleDownloadFailed"),
        CannotAddReceipt("CannotAddReceipt"),
        PurchaseFailed("PurchaseFailed"),
        CannotOpenPurchaseDialog("CannotOpenPurchaseDialog"),
        MissingPurchaseInfo("MissingPurchaseInfo"),
        WrongUserSignedIn("WrongUserSignedIn"),
        UserNotSignedIn("UserNotSignedIn"),
        PublisherQuotaExceeded("PublisherQuotaExceeded"),
        CannotContactStore("CannotContactStore"),
        CannotLoadArticle("CannotLoadArticle");

        private String _reason;

        ClientEventUnderlyingReason(String reason)
        {
            this._reason = reason;
        }

        public String toString()
        {
            return this._reason;
        }
    }

    /**
     * Extra HTTP details appended to an event's data.
     */
    public static class ClientEventPayload
    {
        public String httpStatusCode;
        public String httpStatusString;
        public String message;
        public String requestUrl;
        public String entitlementTicket;

        /**
         * All five keys are put even when their values are null; the null ones are dropped when
         * formatted.
         */
        public Map<String, String> getPropertiesMap()
        {
            Map<String, String> prop = new HashMap<String, String>();
            prop.put("httpStatusCode", httpStatusCode);
            prop.put("httpStatusString", httpStatusString);
            prop.put("message", message);
            prop.put("requestUrl", requestUrl);
            prop.put("entitlementTicket", entitlementTicket);

            return prop;
        }
    }
}
