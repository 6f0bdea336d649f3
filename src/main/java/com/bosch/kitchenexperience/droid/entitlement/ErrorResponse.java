/*
 * Error body fields: httpStatus starts at -1 and the two texts at null; two static code strings
 * are defined.
 */
package com.bosch.kitchenexperience.droid.entitlement;

public class ErrorResponse {

    public static String INVALID_PURCHASE = "INVALID_PURCHASE";
    public static String PROJECT_CONFIGURATION = "PROJECT_CONFIGURATION";
    
    public int httpStatus = -1;
    public String errorCode = null;
    public String errorMessage = null;
}
