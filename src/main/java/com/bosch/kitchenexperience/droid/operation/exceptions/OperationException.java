/*
 * Signals a failed operation with an error code and message but no cause, and inherits its
 * user-facing message from the base exception.
 */
package com.bosch.kitchenexperience.droid.operation.exceptions;

import com.bosch.kitchenexperience.droid.ViewerException;
import com.bosch.kitchenexperience.droid.ViewerExceptionCode;

public class OperationException extends ViewerException {

    private static final long serialVersionUID = 1L;

    public OperationException(ViewerExceptionCode errorCode, String msg) {
        super(errorCode, msg);
    }
}
