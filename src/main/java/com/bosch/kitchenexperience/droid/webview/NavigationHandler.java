package com.bosch.kitchenexperience.droid.webview;

import android.webkit.JavascriptInterface;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

/**
 * Implements the adobeDPSHTMLNative object that lives in the WebView and
 * handles communication between the WebView and here.
 *
 */ 
public class NavigationHandler {
	
	/**
	 * Creates the string of JavaScript that dispatches the navigation changed
	 * signal with the given value.
	 */
	public static String createNavigationChangedJavaScript(final boolean newValue) {
		// The boolean joins the string as "true" or "false", which are valid JavaScript literals.
		return "adobeDPS.Gesture.navigationChangedSignal.dispatch(" + newValue + ");";
	}
	
	private OnNavigationListener _listener;
	/**
	 * Navigation starts enabled until JavaScript turns it off.
	 */
	private boolean _isViewerNavigationEnabled = true;
	private String _apiVersion;
	private String _apiRevision;

	@JavascriptInterface
	public boolean toggleNavigationUI() {
		DpsLog.i(DpsLogCategory.WEBVIEW, "Received toggleNavigationUI()");
		// Each bridge method returns true even when no listener is set.
		if (_listener != null) _listener.onToggleNavigationUI();
		return true;
	}
	
	@JavascriptInterface
	public boolean setViewerNavigationEnabled(final boolean isEnabled) {
		DpsLog.i(DpsLogCategory.WEBVIEW, "Received setViewerNavigationEnabled(" + isEnabled + ") from JavaScript.");
		// The flag is stored before the listener runs, so readers see the new value.
		_isViewerNavigationEnabled = isEnabled;
		if (_listener != null) _listener.onViewerNavigationChange(isEnabled);
		return true;
	}
	
	@JavascriptInterface
	public boolean relinquishCurrentGesture() {
		DpsLog.i(DpsLogCategory.WEBVIEW, "Received relinquishCurrentGesture() from JavaScript.");
		if (_listener != null) _listener.onRelinquishCurrentGesture();
		return true;
	}
	
	/**
	 * When the WebView wants to know the current state of Viewer Navigation this
	 * method will allow the WebView to query it.
	 */
	@JavascriptInterface
	public boolean isViewerNavigationEnabled() {
		return _isViewerNavigationEnabled;
	}
	
	@JavascriptInterface
	public boolean onSetApiVersion(String version, String apiRevision) {
		// The stored values are never read in this class.
		_apiVersion = version;
		_apiRevision = apiRevision;
		
		return true;
	}
	
	
	public void setOnNavigationListener(OnNavigationListener listener) {
		// A single listener is kept; setting a new one replaces the old one, and null turns
		// callbacks off.
		_listener = listener;
	}
	
	public static interface OnNavigationListener {
		void onToggleNavigationUI();
		void onViewerNavigationChange(boolean isEnabled);
		void onRelinquishCurrentGesture();
	}

}
