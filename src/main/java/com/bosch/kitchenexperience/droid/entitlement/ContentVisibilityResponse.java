/*
 * Carries content visibility results: a timestamp, a duration defaulting to -1, a hash, and a map
 * from string keys to visibility flags.
 */
package com.bosch.kitchenexperience.droid.entitlement;

import java.util.HashMap;

public class ContentVisibilityResponse 
	extends EntitlementResponse {

	public long timestamp = 0;
	public long duration = -1;
	public String hash = null;
	public HashMap<String, Boolean> contentVisibilityMap = null;
	
}
