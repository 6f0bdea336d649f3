/*
 * Receives the install referrer broadcast, logs its arrival under the acquisition tracking
 * category, and passes the context and intent unchanged to the Analytics library's
 * processReferrer.
 */
package com.bosch.kitchenexperience.droid.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adobe.mobile.Analytics;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

public class InstallReferrerReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        DpsLog.i(DpsLogCategory.ACQUISITION_TRACKING, "Install Referrer received.");
        Analytics.processReferrer(context, intent);
    }

}
