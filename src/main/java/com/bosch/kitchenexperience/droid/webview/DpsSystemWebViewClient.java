/*
 * Cordova WebView client for article and overlay web content. It maps shared-resource URIs to
 * local files, lets Cordova handle URLs and requests only when extensibility is enabled, and turns
 * navto and goto URLs into NavigationController calls posted to the UI thread.
 * shouldOverrideUrlLoading and shouldInterceptRequest read the contexts fixed in the constructor.
 * onPageStarted and onPageFinished inject bridge scripts read from app assets through readFile and
 * injectJavascript. onScaleChanged keeps the scale values that getScaleFactor and
 * getInitialScaleFactor report.
 */
package com.bosch.kitchenexperience.droid.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.controller.NavigationController;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.ExtensibilityUtils;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;
import com.bosch.kitchenexperience.droid.utils.UriUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebViewClient;

/**
 * System WebView Client Proxy
 *
 */
@SuppressWarnings("deprecation")
public class DpsSystemWebViewClient extends SystemWebViewClient  {

	/* Dagger Dependency Injections. */

	@Inject
	ThreadUtils _threadUtils;

	@Inject
	ExtensibilityUtils _extensibilityUtils;

	@Inject
	NetworkUtils _networkUtils;

	@Inject
	DpsPluginJSInterceptor _dpsPluginJSInterceptor;

	@Inject
	SharedResourceUtils _sharedResourceUtils;

	@Inject
	DeviceUtils _deviceUtils;



	/* Private Members */
	private final CollectionContext _collectionContext;

	private final DynamicContentContext _contentContext;

	/**
	 * Fixed at construction. It is true when there is no content context; otherwise
	 * ExtensibilityUtils decides for that content.
	 */
	private final boolean _extensibilityEnabled;

	private final boolean _isMigrated;

	/**
	 * Stays NaN until the first onScaleChanged call, which records that call's new scale.
	 */
	private float _initialScaleFactor = Float.NaN;

	/**
	 * Starts at the device density, then follows every onScaleChanged.
	 */
	private float _scaleFactor = Float.NaN;




	/**
	 * Custom Ctor.
	 *
	 * @param parentEngine
	 * @param collectionContext
	 * @param contentContext
	 * @param isMigrated
	 */
	public DpsSystemWebViewClient(final DpsSystemWebViewEngine parentEngine, final CollectionContext collectionContext, final DynamicContentContext contentContext, final boolean isMigrated) {

		super(parentEngine);

		// Must run before the lines below, which read _extensibilityUtils and _deviceUtils. The
		// application graph fills these fields through DpsSystemWebViewClient$$InjectAdapter.
		MainApplication.getApplication().getApplicationGraph().inject(this);	// Inject.

		this._collectionContext = collectionContext;
		this._contentContext = contentContext;
		this._isMigrated = isMigrated;

		this._extensibilityEnabled = (this._contentContext != null) ? this._extensibilityUtils.isExtensibilityEnabled(this._contentContext.getDynamicContent()) : true;

		_scaleFactor = _deviceUtils.getDeviceDensity();
	}

	/*--------------------WebViewClient Methods----------------------*/

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

		boolean res = false;

		Uri newUri = Uri.parse(url);

		// Check for SharedResource:// scheme and calculate target file path
		if (this._contentContext != null) {

			newUri = _sharedResourceUtils.convertSharedResourceUri(this._contentContext.getDynamicContent(), this._contentContext.getSharedResources(), Uri.parse(url));
		}

		// Check for non-resolvable URIs, like "mailto:", "tel:" and "sms:"
		if (!UriUtils.isResolvableUri(newUri, this._networkUtils)) {
			// Returning true keeps the WebView from trying to load a URI it cannot resolve.
			res = true;
		}
		else if(this._extensibilityEnabled) {

			// Pass the url to the cordova webclient to override if needed
			res = super.shouldOverrideUrlLoading(view, newUri.toString());
		}

		if (!res && (this._collectionContext != null)) {

			// Intercept nav-/goto requests
			final NavigationController navController = this._collectionContext.getNavigationController();
			// Parsed from the original url, not the converted Uri, so the navto and goto checks
			// see the scheme the page actually used.
			final Uri uriToOverride = Uri.parse(url);

			if ("navto".equalsIgnoreCase(uriToOverride.getScheme())) {	// handleNavToUri

				// The navigation call is posted to the UI thread rather than run inside this
				// callback, and res becomes true at once without waiting for it.
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						navController.handleNavToUri(uriToOverride);
					}
				});
				res = true;
			}

			if ("goto".equalsIgnoreCase(uriToOverride.getScheme())) {	// handleGoToUri

				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						navController.handleGoToUri(uriToOverride);
					}
				});
				res = true;
			}
		}

		DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading %b for: %s", res, url);

		return res;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(final WebView view, final String request) {

		WebResourceResponse response = null;

		// Only check for Cordova plugins if extensibility is enabled.
		if (this._extensibilityEnabled) {

			// Cordova's own interception wins. A non-null response is returned as is, without the
			// no-cache headers added further down.
			response = super.shouldInterceptRequest(view, request);

			if (response != null) {
				return response;
			}


			// check for cordova plugin
			if(MimeTypeMap.getFileExtensionFromUrl(request).equalsIgnoreCase("js")) {

				// A script request that maps to a bundled plugin file is served from the app
				// assets. A null path or an IOException falls through to the shared-resource
				// handling below.
				final String assetPath = this._dpsPluginJSInterceptor.getPluginJSAssetPath(request);

				if(assetPath != null) {

					try {

						final String mimeType = this._sharedResourceUtils.getMimeType(assetPath);

						final InputStream is = view.getContext().getAssets().open(assetPath);

						response = new WebResourceResponse(mimeType,"UTF-8", is);

						return response;

					} catch (final IOException e) {

						DpsLog.e(DpsLogCategory.PLUGIN, "%s is NOT loaded", assetPath);
					}
				}
			}
		}

		// Validate if we have a valid content element (!= null)
		if (this._contentContext == null) {

			// At this point response is still null, because every non-null response above has
			// already returned.
			DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest invalid ContentElement type.");
			response = null;
		}
		else {

			// Intercept nav-/goto requests
			final NavigationController navController = this._collectionContext.getNavigationController();
			final Uri uri = Uri.parse(request);

			if ("navto".equalsIgnoreCase(uri.getScheme())) {	// handleNavToUri

				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						navController.handleNavToUri(uri);
					}
				});
			}

			if ("goto".equalsIgnoreCase(uri.getScheme())) {	// handleGoToUri

				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						navController.handleGoToUri(uri);
					}
				});
			}

			// Check for SharedResource:// scheme and calculate local WebView specific file path
			final Uri newUri = this._sharedResourceUtils.convertSharedResourceUri(this._contentContext.getDynamicContent(), this._contentContext.getSharedResources(), uri);

			// Did we get a SharedResource:// scheme? -> retrieve inputstream for content resource...
			if (newUri != uri) {

				final String mimeType = this._sharedResourceUtils.getMimeType(newUri.toString());

				try {

					final File file = new File(newUri.getPath());
					final InputStream is = new BufferedInputStream(new FileInputStream(file));

					if (is != null) {
						response = new WebResourceResponse(mimeType, "UTF-8", is);
					}

				} catch (FileNotFoundException e) {
					// A missing file leaves response null, so the WebView loads the request
					// normally.
					DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", newUri.toString());
				}
			}

			// setResponseHeaders exists only from API 21, so older devices get the response
			// without the no-cache header.
			if(response != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

				try {
					// Set the Cache-Control header to NO-CACHE to avoid device specific cached data
					final HashMap<String, String> headersMap = new HashMap<>();
					headersMap.put("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
					response.setResponseHeaders(headersMap);
				}
				catch (final IllegalStateException e) {
					DpsLog.e(DpsLogCategory.WEBVIEW, e, "Unable to set response header to prevent resource caching.");
				}
			}
		}

		return response;
	}

	@Override
	public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {

		DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);

		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {

		super.onPageStarted(view, url, favicon);

		// about:blank loads are skipped, so the bridge scripts go only into real pages.
		if (!url.equals("about:blank")) {

			DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);

			if (this._isMigrated) {

				// Inside this branch the migrated folder is always chosen. The early bridge goes
				// in at page start, before the scripts added in onPageFinished.
				final String path = (this._isMigrated ? "webview_migrated" : "webview_jupiter") + File.separator + "adobe_event_bridge_early.js";

				final String js = this.readFile(view, path);

				this.injectJavascript(view, js);
			}
		}
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {

		super.onPageFinished(view, url);

		DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

		if (!url.equals("about:blank")) {

			final String folder = this._isMigrated ? "webview_migrated" : "webview_jupiter";

			// Scripts are injected in a fixed order: the event bridge, then the DOM walker from
			// the same folder, then the shared new-window script. readFile returns null for an
			// asset it cannot read.
			String js = this.readFile(view, folder + File.separator + "adobe_event_bridge.js");

			this.injectJavascript(view, js);

			js = this.readFile(view, folder + File.separator + "adobedps_walk_dom_elements.js");

			this.injectJavascript(view, js);

			js = this.readFile(view, "webview_shared/adobedps_new_windows.js");

			this.injectJavascript(view, js);

			((DpsSystemWebView) view).onPageFinished();
		}

	}

	public void dispatchOnAppear(final WebView view) {

        // The wrapper calls window.onAppear only when the page defines it, so pages without the
        // hook see no error.
        final String js = "(function() {\n    if (window.onAppear) { window.onAppear(); }\n})();";

		this.injectJavascript(view, js);
    }

    public void dispatchOnDisappear(final WebView view) {

		final String js = "(function() {\n    if (window.onDisappear) { window.onDisappear(); }\n})();";

		this.injectJavascript(view, js);
    }

	/**
	 * WebViewClient.onScaleChanged
	 * Sets the _scaleFactor member to the scaling amount in the most recent update
	 * as reported by onScaleChanged.
	 *
	 * @see android.webkit.WebViewClient.onScaleChanged
	 */
	@Override
	public void onScaleChanged(final WebView view, final float oldScale, final float newScale) {

		DpsLog.d(DpsLogCategory.WEBVIEW, "[%s] DpsSystemWebViewClient onScaleChanged(%s, %s) _initialScaleFactor = %s", this.hashCode(), oldScale, newScale, this._initialScaleFactor);

		// Only the first reported scale is kept as the initial one; later calls update only
		// _scaleFactor.
		if (Float.isNaN(this._initialScaleFactor)) {
			this._initialScaleFactor = newScale;
		}

		this._scaleFactor = newScale;
	}

	public float getScaleFactor() {

		return this._scaleFactor;
	}

	public float getInitialScaleFactor() {

		// Until a scale change has been reported, the device density is returned instead.
		return Float.isNaN(this._initialScaleFactor) ? _deviceUtils.getDeviceDensity() : this._initialScaleFactor;
	}

	private void injectJavascript(final WebView view, final String js) {

		// The result callback is null, so whatever the script evaluates to is discarded.
		view.evaluateJavascript(js, null);
	}

	private String readFile(final WebView view, final String path) {

		// Stays null when the asset cannot be opened or read, and that null is returned to the
		// caller.
		String fileAsString = null;

		// Closer closes the registered asset stream in the finally block whether or not reading
		// succeeded. An error while closing is ignored.
		Closer closer = Closer.create();

		try {

			InputStream in = closer.register(view.getContext().getAssets().open(path));
			fileAsString = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
		}
		catch (IOException e) {
			DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", path);
		}
		finally {
			try {
				closer.close();
			} catch (IOException e) {
				// Swallow the IOException
			}
		}

		return fileAsString;
	}
}
