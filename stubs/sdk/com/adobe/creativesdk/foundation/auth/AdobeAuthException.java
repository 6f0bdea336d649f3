// Stand-in for the Adobe Creative SDK's sign-in error (the Creative SDK is not served by any
// registry), passed to IAdobeAuthLogoutObserver.onError and the session helper's callback.
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthException extends Exception
{
    public AdobeAuthException(String message)
    {
        super(message);
    }
}
