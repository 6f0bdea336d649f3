// Stand-in for the Adobe Creative SDK's sign-in state (the Creative SDK is not served by any
// registry), written from the preflight screens and PreflightModel. No sign-in service is rebuilt:
// login() signs in a local profile read from Java system properties, with these defaults:
//   csdk.adobeId      "local-user@AdobeID"   (an empty value makes the sign-in fail)
//   csdk.displayName  "Local User"
//   csdk.email        "local.user@localhost"
// and takes the access token of AdobeAuthIdentityManagementService's rule. logout() signs out and
// tells the registered logout observers on the main thread.
package com.adobe.creativesdk.foundation.internal.auth;

import android.os.Handler;
import android.os.Looper;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;

import java.util.ArrayList;
import java.util.List;

public class AdobeAuthManager
{
    public static final String ADOBE_ID_PROPERTY = "csdk.adobeId";
    public static final String DISPLAY_NAME_PROPERTY = "csdk.displayName";
    public static final String EMAIL_PROPERTY = "csdk.email";

    private static final AdobeAuthManager INSTANCE = new AdobeAuthManager();

    private final List<IAdobeAuthLogoutObserver> _logoutClients = new ArrayList<>();
    private AdobeAuthUserProfile _userProfile;
    private String _accessToken;

    public static AdobeAuthManager sharedAuthManager()
    {
        return INSTANCE;
    }

    public synchronized boolean isAuthenticated()
    {
        return _userProfile != null;
    }

    /**
     * The signed-in profile, or null when signed out.
     */
    public synchronized AdobeAuthUserProfile getUserProfile()
    {
        return _userProfile;
    }

    synchronized String getAccessToken()
    {
        return _accessToken;
    }

    public synchronized void registerLogoutClient(IAdobeAuthLogoutObserver client)
    {
        if (client != null && !_logoutClients.contains(client))
        {
            _logoutClients.add(client);
        }
    }

    public synchronized void unregisterLogoutClient(IAdobeAuthLogoutObserver client)
    {
        _logoutClients.remove(client);
    }

    /**
     * Signs in the local profile named by the settings.
     *
     * @throws AdobeAuthException if the settings name no Adobe ID
     */
    public synchronized AdobeAuthUserProfile login() throws AdobeAuthException
    {
        String adobeId = System.getProperty(ADOBE_ID_PROPERTY, "local-user@AdobeID");
        if (adobeId.isEmpty())
        {
            throw new AdobeAuthException("No Adobe ID is set in " + ADOBE_ID_PROPERTY);
        }
        _userProfile = new AdobeAuthUserProfile(adobeId,
                System.getProperty(DISPLAY_NAME_PROPERTY, "Local User"),
                System.getProperty(EMAIL_PROPERTY, "local.user@localhost"));
        _accessToken = AdobeAuthIdentityManagementService.issueAccessToken();
        return _userProfile;
    }

    /**
     * Signs out. The observers registered when the main thread runs the notice hear onSuccess, or
     * onError if nobody was signed in.
     */
    public void logout()
    {
        final boolean wasSignedIn;
        synchronized (this)
        {
            wasSignedIn = _userProfile != null;
            _userProfile = null;
            _accessToken = null;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                List<IAdobeAuthLogoutObserver> clients;
                synchronized (AdobeAuthManager.this)
                {
                    clients = new ArrayList<>(_logoutClients);
                }
                for (IAdobeAuthLogoutObserver client : clients)
                {
                    if (wasSignedIn)
                    {
                        client.onSuccess();
                    }
                    else
                    {
                        client.onError(new AdobeAuthException("Not signed in"));
                    }
                }
            }
        });
    }
}
