/*
 * Holds the project data an entitlement response returns: integrators keyed by string, metering
 * data, an access ticket with signature fields, and timing values, all starting empty, null or
 * zero.
 */
package com.bosch.kitchenexperience.droid.entitlement;

import java.util.HashMap;
import java.util.Map;

public class ProjectInfoResponse extends EntitlementResponse
{
	public Map<String, Integrator> integrators = new HashMap<String, Integrator>();
	public String recommendedIntegrator = null;
	public ArticlePreviewResponse metering = new ArticlePreviewResponse();
	public long duration = 0;
	public long timeStamp = 0;
	public String accessTicket = null;
	public String signature = null;
	public String signingKeyId = null;
	public String secureContentLevel = null;
}
