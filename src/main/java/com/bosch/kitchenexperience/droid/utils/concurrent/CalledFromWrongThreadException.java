/*
 * Unchecked exception carrying only a message, so callers need not declare or catch it.
 */
package com.bosch.kitchenexperience.droid.utils.concurrent;

public class CalledFromWrongThreadException extends RuntimeException
{
    private static final long serialVersionUID = -2198043386254966905L;
    
    public CalledFromWrongThreadException(String msg)
    {
        super(msg);
    }
}
