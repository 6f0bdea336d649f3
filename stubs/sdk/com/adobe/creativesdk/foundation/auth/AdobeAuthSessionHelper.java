// Stand-in for the Adobe Creative SDK's session helper (the Creative SDK is not served by any
// registry), written from PreflightLoginActivity. onActivityResult reports the outcome of the
// login started through AdobeUXAuthManager (AdobeAuthLoggedIn or AdobeAuthLoginAttemptFailed);
// between onCreate and onDestroy it also reports logouts (AdobeAuthLoggedOut or
// AdobeAuthLogoutAttemptFailed). The other lifecycle calls have nothing to follow.
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.IAdobeAuthLogoutObserver;

public class AdobeAuthSessionHelper
{
    public enum AdobeAuthStatus
    {
        AdobeAuthLoggedIn,
        AdobeAuthLoggedOut,
        AdobeAuthLoginAttemptFailed,
        AdobeAuthLogoutAttemptFailed
    }

    public interface IAdobeAuthStatusCallback
    {
        void call(AdobeAuthStatus status, AdobeAuthException error);
    }

    private final IAdobeAuthStatusCallback _callback;

    private final IAdobeAuthLogoutObserver _logoutObserver = new IAdobeAuthLogoutObserver()
    {
        @Override
        public void onSuccess()
        {
            _callback.call(AdobeAuthStatus.AdobeAuthLoggedOut, null);
        }

        @Override
        public void onError(AdobeAuthException error)
        {
            _callback.call(AdobeAuthStatus.AdobeAuthLogoutAttemptFailed, error);
        }
    };

    public AdobeAuthSessionHelper(IAdobeAuthStatusCallback callback)
    {
        _callback = callback;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        AdobeAuthManager.sharedAuthManager().registerLogoutClient(_logoutObserver);
    }

    public void onStart()
    {
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onStop()
    {
    }

    public void onDestroy()
    {
        AdobeAuthManager.sharedAuthManager().unregisterLogoutClient(_logoutObserver);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (!AdobeUXAuthManager.getSharedAuthManager().takePendingLogin(requestCode))
        {
            return;
        }

        if (resultCode == Activity.RESULT_OK && AdobeAuthManager.sharedAuthManager().isAuthenticated())
        {
            _callback.call(AdobeAuthStatus.AdobeAuthLoggedIn, null);
        }
        else
        {
            String message = data != null ? data.getStringExtra(AdobeUXAuthManager.EXTRA_ERROR) : null;
            _callback.call(AdobeAuthStatus.AdobeAuthLoginAttemptFailed,
                    new AdobeAuthException(message != null ? message : "Sign-in cancelled"));
        }
    }
}
