// Stand-in for the Adobe Creative SDK's logout observer (the Creative SDK is not served by any
// registry), written from PreflightProfileActivity. Registered observers hear, on the main
// thread, the outcome of each logout.
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;

public interface IAdobeAuthLogoutObserver
{
    void onSuccess();

    void onError(AdobeAuthException error);
}
