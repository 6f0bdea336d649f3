/*
 * Holds a device id and device ticket, both null until filled.
 */
package com.bosch.kitchenexperience.droid.entitlement;

public class RegisterDeviceResponse
{
	public String deviceId = null;
	public String deviceTicket = null;
}
