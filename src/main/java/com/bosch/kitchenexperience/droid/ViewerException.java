/*
 * Base checked exception for viewer errors that stores a ViewerExceptionCode and appends it to the
 * message. The enum's name is used, not its number, so "Load failed" with NOT_FOUND becomes "Load
 * failed (Code NOT_FOUND)". temporary stays false unless the third constructor sets it, and
 * getUserFacingErrorMessage returns null unless a subclass overrides it.
 */
package com.bosch.kitchenexperience.droid;

public abstract class ViewerException extends Exception
{
    private static final long serialVersionUID = 1L;

    public boolean temporary = false;

    private final ViewerExceptionCode _errorCode;

    public ViewerException(ViewerExceptionCode errorCode, String msg)
    {
        super(msg + " (Code " + errorCode + ")");
        _errorCode = errorCode;
    }

    public ViewerException(ViewerExceptionCode errorCode, String msg, Throwable cause)
    {
        super(msg + " (Code " + errorCode + ")", cause);
        _errorCode = errorCode;
    }

    public ViewerException(ViewerExceptionCode errorCode, String msg, boolean isTemporary)
    {
        super(msg + " (Code " + errorCode + ")");
        _errorCode = errorCode;
        temporary = isTemporary;
    }

    public ViewerExceptionCode getErrorCode()
    {
        return _errorCode;
    }

    public String getUserFacingErrorMessage()
    {
        return null;
    }
}
