// Stand-in for the Adobe Creative SDK foundation's start-up call (the Creative SDK is not served by
// any registry), written from MainApplication: it keeps the application context.
package com.adobe.creativesdk.foundation;

import android.content.Context;

import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;

public final class AdobeCSDKFoundation
{
    private AdobeCSDKFoundation()
    {
    }

    public static void initializeCSDKFoundation(Context context)
    {
        AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().setApplicationContext(context);
    }
}
