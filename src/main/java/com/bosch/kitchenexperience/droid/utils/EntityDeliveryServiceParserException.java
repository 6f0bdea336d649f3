/*
 * Checked exception for entity delivery parsing failures that logs its message or cause under the
 * PARSING category when constructed. Each instance is therefore logged even if the caller later
 * swallows it.
 */
package com.bosch.kitchenexperience.droid.utils;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

public class EntityDeliveryServiceParserException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public EntityDeliveryServiceParserException(String message){
		
		super(message);

		DpsLog.e(DpsLogCategory.PARSING, message);
	}
	public EntityDeliveryServiceParserException(Throwable cause){
		
		
		super(cause);
		DpsLog.e(DpsLogCategory.PARSING, cause);
	}
}
