/*
 * Signs a user in against a direct entitlement server and returns the token and codes from its
 * reply. getToken checks the credentials and builds an XML body through DirectEntitlementParser.
 * It posts that body with the app id, app version and device id as query parameters, then hands a
 * successful reply body back to the same parser. The collaborators are filled in by Dagger after
 * construction, so getToken must not run before injection.
 */
package com.bosch.kitchenexperience.droid.entitlement;

import com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.NameValuePair;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class DirectEntitlementService {

	protected static final MediaType CONTENT_TYPE_XML = MediaType.parse("application/xml");

	@Inject
	HttpUtils _httpUtils;

	@Inject
	SettingsService _settingsService;

	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	DirectEntitlementParser _xmlParser;

	@Inject
	AnalyticsTracker _analyticsTracker;

	@Inject
	public DirectEntitlementService() {
	}

	public DirectEntitlementResponse getToken(String directEntitlementUri, String username, String password, String bundleId) 
			throws IOException {

		DirectEntitlementResponse response = null;

		// Missing credentials skip the network call and return an empty response with
		// httpResponseCode -1.
		if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
			response = new DirectEntitlementResponse();
		} else {
			String credentials = _xmlParser.createCredentialsPayload(username, password);
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new NameValuePair("appId", bundleId));
			parameters.add(new NameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
			parameters.add(new NameValuePair("uuid", _analyticsTracker.getDeviceId()));
			Request request = _httpUtils.createRequestBuilder()
					.url(directEntitlementUri + "/SignInWithCredentials?" + _httpUtils.encodeUrlParameters(parameters))
					.post(RequestBody.create(CONTENT_TYPE_XML, credentials))
					.addHeader("Accept", CONTENT_TYPE_XML.toString())
					.build();
			// Runs synchronously on the calling thread; network failures surface as IOException
			// from execute().
			Response httpResponse = _httpUtils.getHttpClient().newCall(request).execute();
			ResponseBody httpEntity = httpResponse.body();
			response = new DirectEntitlementResponse();
			try {				
				// Only 2xx codes are parsed; otherwise just the status is recorded, e.g. a 401
				// leaves token and errorCode null.
				if (httpResponse.isSuccessful()) {
					response = _xmlParser.parseSignInResponse(httpEntity.byteStream());
				} else {
					response.httpResponseCode = httpResponse.code();
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", httpResponse.code());
				}
			} finally {
				if (null != httpEntity) {
					httpEntity.close();
				}
			}
			// Guards against a null parser result, so every path that does not throw returns a
			// non-null response.
			if (null == response) {
				response = new DirectEntitlementResponse();
			}
		}

		return response;
	}
}
