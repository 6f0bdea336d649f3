// Stand-in for the Adobe Creative SDK's application-context holder (the Creative SDK is not
// served by any registry), written from MainApplication.
package com.adobe.creativesdk.foundation.internal.common;

import android.content.Context;

public class AdobeCommonApplicationContextHolder
{
    private static final AdobeCommonApplicationContextHolder INSTANCE = new AdobeCommonApplicationContextHolder();

    private volatile Context _applicationContext;

    public static AdobeCommonApplicationContextHolder getSharedApplicationContextHolder()
    {
        return INSTANCE;
    }

    public void setApplicationContext(Context context)
    {
        _applicationContext = context;
    }

    public Context getApplicationContext()
    {
        return _applicationContext;
    }
}
