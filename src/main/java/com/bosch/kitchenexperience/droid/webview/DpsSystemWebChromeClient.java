package com.bosch.kitchenexperience.droid.webview;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

import org.apache.cordova.engine.SystemWebChromeClient;

/**
 * Routes JavaScript console output into the app log and can suppress alert dialogs.
 */
public class DpsSystemWebChromeClient extends SystemWebChromeClient
{
	/**
	 * While false, each alert is confirmed silently instead of being shown.
	 */
	private boolean _jsAlertsEnabled = false;

	public DpsSystemWebChromeClient(DpsSystemWebViewEngine parentEngine)
	{
		super(parentEngine);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage)
	{
		String formatString = "%s\n    at %s:%s";

		// Error, log and warning levels map to the matching log calls; every other level goes to
		// debug. Example output: boom, then a new line with at app.js:12.
		if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel()))
		{
			DpsLog.e(DpsLogCategory.WEBVIEW, formatString, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		}
		else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel()))
		{
			DpsLog.i(DpsLogCategory.WEBVIEW, formatString, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		}
		else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel()))
		{
			DpsLog.w(DpsLogCategory.WEBVIEW, formatString, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		}
		else
		{
			DpsLog.d(DpsLogCategory.WEBVIEW, formatString, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		}

		// Returning true marks the message as handled, so WebView does not process it further.
		return true;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	{
	    /*
	     * Unless JS alerts are enabled, the alert is confirmed here and true is returned
	     * to indicate that the call is handled -- PREVENTING a system popup!
	     */
        boolean handled = true;
		DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);

		if (!_jsAlertsEnabled)
		{
			// Confirming resolves the script's alert call, so its script continues without a
			// dialog.
			result.confirm();		// We handled the call
		}
        else
        {
            // False lets WebView show its default alert dialog.
            handled = false;
        }

		return handled;
	}
}
