/*
 * Entitlement response listing entitlement descriptors; the list starts empty, not null.
 */
package com.bosch.kitchenexperience.droid.entitlement;

import java.util.ArrayList;
import java.util.List;

public class EntitlementDetailsResponse
	extends EntitlementResponse {

    public List<EntitlementDescriptor> entitlements = new ArrayList<EntitlementDescriptor>();
}
