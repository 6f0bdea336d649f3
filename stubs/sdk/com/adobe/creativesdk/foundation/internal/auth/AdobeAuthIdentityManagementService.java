// Stand-in for the Adobe Creative SDK's identity management service (IMS; the Creative SDK is not
// served by any registry), written from MainApplication and PreflightModel.
//
// Access token rule (the stand-in AMAS server accepts exactly this token as
// "Authorization: Bearer <token>"): at sign-in the token is the value of the Java system property
// "csdk.accessToken" (ACCESS_TOKEN_PROPERTY), or "local-ims-access-token" (DEFAULT_ACCESS_TOKEN)
// when the property is unset. getAccessToken() returns it while signed in and null when signed
// out. issueAccessToken() gives the token the rule yields now, for the server to compare against.
package com.adobe.creativesdk.foundation.internal.auth;

public class AdobeAuthIdentityManagementService
{
    public static final String ACCESS_TOKEN_PROPERTY = "csdk.accessToken";
    public static final String DEFAULT_ACCESS_TOKEN = "local-ims-access-token";

    private static final AdobeAuthIdentityManagementService INSTANCE = new AdobeAuthIdentityManagementService();

    private volatile AdobeAuthIMSEnvironment _environment = AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentProductionUS;

    public static AdobeAuthIdentityManagementService getSharedInstance()
    {
        return INSTANCE;
    }

    /**
     * The token the rule above yields at this moment.
     */
    public static String issueAccessToken()
    {
        return System.getProperty(ACCESS_TOKEN_PROPERTY, DEFAULT_ACCESS_TOKEN);
    }

    public void setEnvironment(AdobeAuthIMSEnvironment environment)
    {
        _environment = environment;
    }

    /**
     * The signed-in user's access token, or null when signed out.
     */
    public String getAccessToken()
    {
        return AdobeAuthManager.sharedAuthManager().getAccessToken();
    }
}
