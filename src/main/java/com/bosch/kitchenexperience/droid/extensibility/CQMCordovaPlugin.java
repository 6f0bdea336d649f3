/*
 * Base class for the app's Cordova plugins: initialize pulls the DpsWebViewContext out of the
 * hosting web view so subclasses can reach the collection context and activity. If the view is not
 * a DpsSystemWebView it only logs, and the context stays null for every subclass.
 */
package com.bosch.kitchenexperience.droid.extensibility;

import android.view.View;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.webview.DpsSystemWebView;
import com.bosch.kitchenexperience.droid.webview.DpsWebViewContext;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class CQMCordovaPlugin extends CordovaPlugin
{
	protected DpsWebViewContext _dpsWebViewContext = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
		View view = webView.getView();
		if (view instanceof DpsSystemWebView)
		{
			_dpsWebViewContext = ((DpsSystemWebView) view).getDpsWebViewContext();
		}
		else
		{
			DpsLog.e(DpsLogCategory.PLUGIN, "Expected CordovaWebView.getView() to return a DpsSystemWebView. Instead it returned %s", view);
		}
	}
}
