/*
 * Builds a Cordova web view for a web view context. A new DpsSystemWebView is wrapped in a
 * DpsSystemWebViewEngine with preferences, then in DpsCordovaWebViewImpl, and initialized with a
 * DpsCordovaInterfaceImpl and plugin entries. Preferences and plugins are read from the app's
 * Cordova config only when there is no content element or extensibility is enabled for it. A
 * counter of active views goes up in createWebView and down in releaseWebView, both while holding
 * the lock on the pool stack.
 */
package com.bosch.kitchenexperience.droid.webview;

import android.app.Activity;
import android.content.Context;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.utils.ExtensibilityUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginEntry;

@SuppressWarnings(
{
        "unused"
})
@Singleton
public class DpsCordovaWebViewFactory
{

	// Raised once per created view and lowered once per release; every change happens inside a
	// synchronized block on _webViewPool.
	private int _activeWebViews;
	private final Stack<DpsSystemWebView> _webViewPool = new Stack<>();
	@Inject
	ExtensibilityUtils _extensibilityUtils;

	@Inject
	public DpsCordovaWebViewFactory(BackgroundExecutor executor)
	{
		super();

		_activeWebViews = 0;
	}

	public void prime(Context context)
	{
		/* Intentionally empty */
	}

	public DpsCordovaWebView createDpsCordovaWebView(DpsWebViewContext dpsWebViewContext)
	{
		CordovaPreferences preferences = new CordovaPreferences();
		ArrayList<PluginEntry> pluginEntries = new ArrayList<>();
		DynamicContentContext contentContext = dpsWebViewContext.getContentContext();
		// A context without a content context gives a null element here, and the check below then
		// treats it as allowing plugins.
		ContentElement contentElement = (contentContext == null ? null : contentContext.getDynamicContent());

		CordovaInterfaceImpl cordovaInterface =
				new DpsCordovaInterfaceImpl(dpsWebViewContext);

		// For example, no content element gives true and the config is parsed; an element with
		// extensibility disabled gives false, leaving empty preferences and no plugin entries.
		boolean initializePlugins = (contentElement != null ? _extensibilityUtils.isExtensibilityEnabled(contentElement) : true);

		if (initializePlugins)
		{
			Activity activity = dpsWebViewContext.getDpsActivity();

			ConfigXmlParser parser = new ConfigXmlParser();
			parser.parse(activity);

			preferences = parser.getPreferences();
			// Launch intent extras are attached as a preferences bundle alongside the values
			// parsed from the config.
			preferences.setPreferencesBundle(activity.getIntent().getExtras());
			preferences.set("applicationId", MainApplication.getAppContext().getPackageName());

			pluginEntries = parser.getPluginEntries();
		}

		DpsSystemWebViewEngine dpsSystemWebViewEngine =
				new DpsSystemWebViewEngine(getWebView(dpsWebViewContext), preferences);

		DpsCordovaWebView dpsCordovaWebView = new DpsCordovaWebViewImpl(dpsSystemWebViewEngine);

		// init runs only on a view that is not yet initialized; onCordovaInit comes after it so
		// the interface receives the plugin manager that init set up.
		if (!dpsCordovaWebView.isInitialized())
		{
			dpsCordovaWebView.init(
					cordovaInterface, pluginEntries, preferences
			);
		}

		cordovaInterface.onCordovaInit(dpsCordovaWebView.getPluginManager());

		return dpsCordovaWebView;
	}

	/**
	 * Releases a web view created by this factory. The web view is not returned to the pool.
	 *
	 * @param dpsCordovaWebView DPSWebView that needs to be released
	 */
	public void releaseWebView(DpsCordovaWebView dpsCordovaWebView)
	{
		synchronized (_webViewPool)
		{
			DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Released");

			((DpsSystemWebViewEngine) dpsCordovaWebView.getEngine()).getWebView();

			// Counts down without a lower bound, so each view should be released once.
			_activeWebViews--;
		}
	}

	/**
	 * This function creates a new DpsWebView for the given context
	 *
	 * @param dpsWebViewContext DpsWebViewContext instance to inject DpsActivity
	 * @return newly created WebView
	 */
	private DpsSystemWebView getWebView(DpsWebViewContext dpsWebViewContext)
	{
		synchronized (_webViewPool)
		{
			DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Created - Pool Exhausted");

			// createWebView raises the counter, so it is called here while holding the pool lock.
			DpsSystemWebView dpsSystemWebView = createWebView(dpsWebViewContext.getDpsActivity());
			dpsSystemWebView.setContext(dpsWebViewContext);

			return dpsSystemWebView;
		}
	}

	private DpsSystemWebView createWebView(Context context)
	{
		_activeWebViews++;

		return new DpsSystemWebView(context);
	}
}
