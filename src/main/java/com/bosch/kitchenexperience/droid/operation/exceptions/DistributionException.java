/*
 * Wraps a failed content-distribution request as a viewer exception that also records the
 * requested URL and HTTP response code, adds both to the detail message, and maps its error code
 * to a localized message for the user.
 */
package com.bosch.kitchenexperience.droid.operation.exceptions;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.ViewerException;
import com.bosch.kitchenexperience.droid.ViewerExceptionCode;

public class DistributionException extends ViewerException {

    private static final long serialVersionUID = 1L;

    private final String _url;
    private final int _responseCode;

    public DistributionException(ViewerExceptionCode code, String detailMessage, Throwable throwable, String url,
            int responseCode) {

        // The URL and code are appended right after detailMessage with no separator added. For
        // example, "Fetch failed. " with a null url and code 500 gives "Fetch failed. URL:
        // Unknown, ResponseCode: 500", while _url still stores null.
        super(code, detailMessage + "URL: " + (url != null ? url : "Unknown") + ", ResponseCode: " + responseCode, throwable);

        _url = url;
        _responseCode = responseCode;
    }

    public String getUrl() {
        return _url;
    }

    public int getResponseCode() {
        return _responseCode;
    }

    @Override
    public String getUserFacingErrorMessage() {
        String errorMsg;
        // Any error code other than these three falls back to the generic issue-list update
        // message.
        switch (this.getErrorCode()) {
        case NOT_FOUND:
            errorMsg = MainApplication.getResourceString(R.string.content_not_found);
            break;
        case BAD_RESPONSE:
            errorMsg = MainApplication.getResourceString(R.string.download_failed);
            break;
        case INVALID_TICKET:
            errorMsg = MainApplication.getResourceString(R.string.update_error_invalid_ticket);
            break;
        default:
            errorMsg = MainApplication.getResourceString(R.string.update_error_issue_list);
            break;
        }

        return errorMsg;
    }

}
