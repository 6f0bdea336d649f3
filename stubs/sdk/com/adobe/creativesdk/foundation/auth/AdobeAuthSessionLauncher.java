// Stand-in for the Adobe Creative SDK's sign-in launcher (the Creative SDK is not served by any
// registry), written from PreflightLoginActivity: it names the activity that gets the sign-in
// result and the request code of that result.
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;

public class AdobeAuthSessionLauncher
{
    private final Activity _activity;
    private final int _requestCode;

    private AdobeAuthSessionLauncher(Activity activity, int requestCode)
    {
        _activity = activity;
        _requestCode = requestCode;
    }

    Activity getActivity()
    {
        return _activity;
    }

    int getRequestCode()
    {
        return _requestCode;
    }

    public static class Builder
    {
        private Activity _activity;
        private int _requestCode;

        public Builder withActivity(Activity activity)
        {
            _activity = activity;
            return this;
        }

        public Builder withRequestCode(int requestCode)
        {
            _requestCode = requestCode;
            return this;
        }

        public AdobeAuthSessionLauncher build()
        {
            return new AdobeAuthSessionLauncher(_activity, _requestCode);
        }
    }
}
