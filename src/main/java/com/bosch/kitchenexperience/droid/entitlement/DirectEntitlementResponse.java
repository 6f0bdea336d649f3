/*
 * Holds the sign-in outcome; -1 and nulls mean no value was read.
 */
package com.bosch.kitchenexperience.droid.entitlement;

public class DirectEntitlementResponse {
  
  public int httpResponseCode = -1;
  public String token = null;
  public String errorCode = null;  
}
