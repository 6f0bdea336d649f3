package com.bosch.kitchenexperience.droid.debug.log;

import java.io.PrintWriter;
import java.net.UnknownHostException;

/**
 * Wraps an UnknownHostException so that its stack trace is still printed when logged.
 */
class DpsUnknownHostException extends Exception {

    private final UnknownHostException _exception;

    public DpsUnknownHostException(UnknownHostException exception) {
        // The message becomes the wrapped exception's toString(); getCause below still reports
        // null.
        super(exception);
        _exception = exception;
    }

    @Override
    public void printStackTrace(PrintWriter err) {
        // Prints the wrapped exception's own trace rather than this wrapper's, so the log points
        // at the failing lookup.
        _exception.printStackTrace(err);
    }

    // Reports no cause so the wrapped UnknownHostException is not found in the cause chain.
    @Override
    public Throwable getCause() {
        return null;
    }

}
