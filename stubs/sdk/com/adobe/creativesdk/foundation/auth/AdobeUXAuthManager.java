// Stand-in for the Adobe Creative SDK's sign-in UI manager (the Creative SDK is not served by any
// registry), written from PreflightLoginActivity, PreflightProfileActivity, PinManager and
// MDnsSocketListenerRunnable. No sign-in screen is shown: login() signs in the local profile at
// once (see AdobeAuthManager) and then, on the main thread, hands the launcher's activity its
// onActivityResult(requestCode, RESULT_OK or RESULT_CANCELED, data), as a sign-in screen would;
// the activity passes it to AdobeAuthSessionHelper.onActivityResult, which reports the status.
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import java.lang.reflect.Method;

public class AdobeUXAuthManager
{
    static final String EXTRA_ERROR = "AdobeAuthError";

    private static final AdobeUXAuthManager INSTANCE = new AdobeUXAuthManager();

    private Integer _pendingRequestCode;

    public static AdobeUXAuthManager getSharedAuthManager()
    {
        return INSTANCE;
    }

    public boolean isAuthenticated()
    {
        return AdobeAuthManager.sharedAuthManager().isAuthenticated();
    }

    public AdobeAuthUserProfile getUserProfile()
    {
        return AdobeAuthManager.sharedAuthManager().getUserProfile();
    }

    public void logout()
    {
        AdobeAuthManager.sharedAuthManager().logout();
    }

    public void login(AdobeAuthSessionLauncher launcher)
    {
        final Intent data = new Intent();
        int resultCode = Activity.RESULT_OK;
        try
        {
            AdobeAuthManager.sharedAuthManager().login();
        }
        catch (AdobeAuthException e)
        {
            resultCode = Activity.RESULT_CANCELED;
            data.putExtra(EXTRA_ERROR, e.getMessage());
        }

        synchronized (this)
        {
            _pendingRequestCode = launcher.getRequestCode();
        }

        final Activity activity = launcher.getActivity();
        final int requestCode = launcher.getRequestCode();
        final int result = resultCode;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                deliverResult(activity, requestCode, result, data);
            }
        });
    }

    /**
     * True once for the request code of the login last started.
     */
    synchronized boolean takePendingLogin(int requestCode)
    {
        if (_pendingRequestCode != null && _pendingRequestCode == requestCode)
        {
            _pendingRequestCode = null;
            return true;
        }
        return false;
    }

    /**
     * Calls the activity's protected onActivityResult, the way the framework returns a result.
     */
    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        try
        {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot return the sign-in result to " + activity, e);
        }
    }
}
