/*
 * Exposes a NavigationHandler to page JavaScript as adobeDPSHTMLNative and routes its callbacks to
 * the viewer. Relinquishing a gesture cancels the WebView's current gesture, a toggle asks a
 * CollectionActivity to toggle its HUD, and a navigation change is echoed back to the page as a
 * dispatch script. The navigation state lives in the handler.
 */
package com.bosch.kitchenexperience.droid.webview;

import android.app.Activity;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Provides the 'HTML Native' object to the WebView and deals with the interactions 
 * between the WebView content and the Viewer itself.
 */
public class JupiterHtmlContract implements IHtmlContract {

	@Inject
	protected ThreadUtils _threadUtils;
	
	protected final NavigationHandler _navigationHandler = new NavigationHandler();
	
	private final DpsSystemWebView _webView;
	
	protected final CollectionContext _context;
	
	public JupiterHtmlContract(final DpsSystemWebView dpsAbstractWebView, final CollectionContext context) {
		_webView = dpsAbstractWebView;
		_context = context;
		
        // Injecting before the handler is exposed means _threadUtils is already set when
        // JavaScript can first call in.
        MainApplication.getApplication().getApplicationGraph().inject(this);
		_webView.addJavascriptInterface(_navigationHandler, "adobeDPSHTMLNative");
		
		// Until this listener is set, the handler's null checks make page calls only update state.
		_navigationHandler.setOnNavigationListener(new NavigationHandler.OnNavigationListener() {
			@Override
			public void onRelinquishCurrentGesture() {
				_webView.cancelCurrentGestureForWebView();
			}
			
			@Override
			public void onToggleNavigationUI() {
				// JavascriptInterface methods run on a WebView background thread, so Activity and
				// WebView work is posted to the UI thread.
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Activity activity = _context.getActivity();
						// With any other activity type the toggle does nothing.
						if (activity instanceof CollectionActivity) {
							((CollectionActivity) activity).toggleHud();
						}
					}
				});
			}
			
			@Override
			public void onViewerNavigationChange(final boolean isEnabled) {
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// For example, isEnabled false gives
						// "adobeDPS.Gesture.navigationChangedSignal.dispatch(false);".
						String newStateJson = NavigationHandler.createNavigationChangedJavaScript(isEnabled);
						_webView.evaluateJavascript(newStateJson, null);
					}
				});
			}
		});
	}

	@Override
	public boolean isViewerNavigationEnabled() {
		return _navigationHandler.isViewerNavigationEnabled();
	}

}
