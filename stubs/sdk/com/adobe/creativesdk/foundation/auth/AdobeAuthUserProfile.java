// Stand-in for the Adobe Creative SDK's signed-in user profile (the Creative SDK is not served by
// any registry), written from the preflight screens, PinManager and MDnsSocketListenerRunnable.
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthUserProfile
{
    private final String _adobeID;
    private final String _displayName;
    private final String _email;

    public AdobeAuthUserProfile(String adobeID, String displayName, String email)
    {
        _adobeID = adobeID;
        _displayName = displayName;
        _email = email;
    }

    public String getAdobeID()
    {
        return _adobeID;
    }

    public String getDisplayName()
    {
        return _displayName;
    }

    public String getEmail()
    {
        return _email;
    }
}
