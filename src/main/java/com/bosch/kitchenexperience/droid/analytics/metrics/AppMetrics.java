/*
 * Builds the application-level metrics once, at construction, under the "dps.app." prefix: viewer
 * type, viewer version, package name, the given publication id and the app label. Values that are
 * null or blank are not stored, because setData removes the key for them instead.
 */
package com.bosch.kitchenexperience.droid.analytics.metrics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.ConfigurationUtils;

public class AppMetrics extends AnalyticsMetrics
{

    /**
     * getPrefix reads this on every key lookup, so changing it at run time moves where later reads
     * and writes land.
     */
    public static String APP_PREFIX = "dps.app.";
    
    public AppMetrics(String pubId)
    {
        super();
        Context context = MainApplication.getAppContext();

        // Set the Viewer Type
        String viewerType = ConfigurationUtils.isDevelopmentBuild(context) ? "Development" : "Distribution";
        setData("viewerType", viewerType);

        String versionName = MainApplication.getViewerVersion();
        setData("viewerVer", versionName);

        String pkgName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();

        setData("pubName", pkgName);
        setData("pubId", pubId);

        // If the package lookup throws, pubTitle is simply absent and the other entries are kept.
        try
        {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            setData("pubTitle", String.valueOf(packageManager.getApplicationLabel(applicationInfo)));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Could not get the application name, because the package name is invalid.");
        }

    }

    @Override public String getPrefix()
    {
        return APP_PREFIX;
    }

}
