// Stand-in for the Adobe Creative SDK's client-credentials interface (the Creative SDK is not
// served by any registry), implemented by MainApplication. The sign-in stand-in does not check
// the credentials.
package com.adobe.creativesdk.foundation.auth;

public interface IAdobeAuthClientCredentials
{
    String getClientID();

    String getClientSecret();
}
