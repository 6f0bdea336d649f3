/*
 * Entitlement failure carrying a ViewerExceptionCode and an optional temporary flag. It maps three
 * codes to localized user-facing messages through MainApplication resource lookups.
 */
package com.bosch.kitchenexperience.droid.entitlement;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.ViewerException;
import com.bosch.kitchenexperience.droid.ViewerExceptionCode;

public class EntitlementException 
	extends ViewerException {

	private static final long serialVersionUID = 1L;

	public EntitlementException(ViewerExceptionCode errorCode, String msg) {
		super(errorCode, msg);
	}
	
	public EntitlementException(ViewerExceptionCode errorCode, String msg, boolean isTemporary) {
		super(errorCode, msg, isTemporary);
	}
	
	@Override
	public String getUserFacingErrorMessage() {
		// Codes other than the three handled below leave the message null, so callers must supply
		// their own text for them.
		String result = null;
		switch (getErrorCode()) {
		case INVALID_CREDENTIALS:
			result = MainApplication.getResourceString(R.string.authenticationFailedNotTemporary);
			break;
		case INVALID_PURCHASE:
			result = MainApplication.getResourceString(R.string.alert_invalid_purchase);
			break;
		case PROJECT_CONFIGURATION:
			result = MainApplication.getResourceString(R.string.alert_missing_shared_secret);
			break;
		default:
		}
		return result;
	}
}
