package com.bosch.kitchenexperience.droid.webview;

/**
 * HTML contract for migrated content; viewer navigation is always enabled.
 */
public class MigratedHtmlContract implements IHtmlContract {

	private final DpsSystemWebView _webView;
	
	public MigratedHtmlContract(final DpsSystemWebView dpsAbstractWebView) {
		_webView = dpsAbstractWebView;
	}

	@Override
	public boolean isViewerNavigationEnabled() {
		// There is no state or bridge here, so navigation can never be turned off.
		return true;
	}

}
