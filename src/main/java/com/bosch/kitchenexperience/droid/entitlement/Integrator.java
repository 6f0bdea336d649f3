/*
 * Plain holder for an integrator's id, bundle id, version and URLs, each null until set.
 */
package com.bosch.kitchenexperience.droid.entitlement;

public class Integrator {
	public String id = null;
	public String serviceAuthUrl = null;
    public String bundleId = null;
    public String createAccountUrl = null;
    public String forgotPasswordUrl = null;
    public String baseUrl = null;
    public String version = null;
}
