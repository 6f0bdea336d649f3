/*
 * Cordova plugin that reports app information to web content. initialize fills the plugin context,
 * injects PushService from the application graph, and then caches the current publication and this
 * app's package info. execute reads those caches to answer getApplicationInfo with a JSON object,
 * and it answers watchApplicationInfo by keeping the callback open without sending a value. Any
 * other action is logged and reported as unhandled, and so is getApplicationInfo when the package
 * info could not be read.
 */
package com.bosch.kitchenexperience.droid.extensibility.application;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.extensibility.CQMCordovaPlugin;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.push.PushService;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMApplication extends CQMCordovaPlugin
{
	@Inject
	PushService _pushService;
	private PackageInfo _packageInfo = null;
	private Publication _publication = null;


	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
		super.initialize(cordova, webView);

		// Injection runs after super.initialize has set the context; execute later relies on
		// _pushService having been injected here.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		if (_dpsWebViewContext != null)
		{
			CollectionContext collectionContext = _dpsWebViewContext.getCollectionContext();
			Activity activity = collectionContext.getActivity();
			_publication = collectionContext.getPublication().getCurrent();

			try
			{
				_packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "Failed to get package info.");
			}
		}
		else
		{
			DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "_dpsWebViewContext is NULL.");
		}
    }

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		boolean handled = true;

		// When _packageInfo is null, because there was no web view context or the lookup failed,
		// this falls through to the unsupported branch and execute returns false.
		if ("getApplicationInfo".equals(action) && _packageInfo != null)
		{
			DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION, "getApplicationInfo is called");

			JSONObject info = new JSONObject();
			info.put("id", _packageInfo.applicationInfo.packageName);
			info.put("version", _packageInfo.versionName);
			info.put("runtimeVersion", MainApplication.getViewerVersion());
			// A missing publication reports both flags as false instead of failing.
			info.put("isSocialSharingEnabled", _publication != null && _publication.isSocialSharingEnabled());
			info.put("isAppSearchEnabled", _publication != null && _publication.isSearchEnabled());
			info.put("pushNotificationToken", _pushService.getGcmToken());
			callbackContext.success(info);
		}
		else if ("watchApplicationInfo".equals(action))
		{
			DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION, "watchApplicationInfo is called");

			// NO_RESULT with keepCallback leaves the JavaScript callback registered without
			// delivering any value.
			PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
			pr.setKeepCallback(true);
			callbackContext.sendPluginResult(pr);
		}
		else
		{
			DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "Unsupported method: %s", action);
			handled = false;
		}

		return handled;
	}

}
