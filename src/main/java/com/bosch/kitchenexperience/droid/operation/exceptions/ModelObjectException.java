/*
 * Reports a model-object failure as a viewer exception and turns its error code into text for the
 * user.
 */
package com.bosch.kitchenexperience.droid.operation.exceptions;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.ViewerException;
import com.bosch.kitchenexperience.droid.ViewerExceptionCode;

public class ModelObjectException extends ViewerException {

    private static final long serialVersionUID = 1L;

    public ModelObjectException(ViewerExceptionCode code, String detailMessage, Throwable throwable) {
        super(code, detailMessage, throwable);
    }

    @Override
    public String getUserFacingErrorMessage() {
        String errorMsg;
        // Only SEARCH_COLLECTION_NO_RESULTS gets a localized resource string; every other code
        // returns a fixed English text.
        switch (getErrorCode()) {
        case SEARCH_COLLECTION_NO_RESULTS:
            errorMsg = MainApplication.getResourceString(R.string.no_results_found);
            break;
        default:
            errorMsg = "Unknown Model Object Exception";
            break;
        }
        return errorMsg;
    }
}
