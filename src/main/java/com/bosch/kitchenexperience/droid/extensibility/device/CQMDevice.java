/*
 * Cordova plugin with one action: getDeviceInfo answers with a JSON object whose class is Tablet
 * or Phone, following MainApplication.isTablet(). Any other action returns false, so Cordova
 * treats it as unhandled.
 */
package com.bosch.kitchenexperience.droid.extensibility.device;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.extensibility.CQMCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class CQMDevice extends CQMCordovaPlugin
{
	public CQMDevice()
	{
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException
	{
		boolean handled = true;

		if ("getDeviceInfo".equals(action))
		{
			JSONObject info = new JSONObject();
			info.put("class", MainApplication.isTablet() ? "Tablet" : "Phone");
			callbackContext.success(info);
		}
		else
		{
			// Unlike the other plugins here, an unknown action is not logged.
			handled = false;
		}

		return handled;
	}
}
