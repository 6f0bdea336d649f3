/*
 * Adds a subscription state string, null by default, to the entitlement response.
 */
package com.bosch.kitchenexperience.droid.entitlement;

public class SubscriptionsResponse extends EntitlementResponse
{
	public String subscriptionState = null;
}
