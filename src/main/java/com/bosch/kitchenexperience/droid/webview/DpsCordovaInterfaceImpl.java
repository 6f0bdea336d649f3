package com.bosch.kitchenexperience.droid.webview;

import android.content.Intent;

import com.bosch.kitchenexperience.droid.utils.DpsActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;

/**
 * Bridge into the underlying Cordova infrastructure that routes activity results and
 * permission requests through the DPS activity of the given web view context.
 *
 * Note, private members of this class use a leading underscore on the member name,
 * Ex.  _dpsActivity instead of mDpsActivity
 */
public class DpsCordovaInterfaceImpl extends CordovaInterfaceImpl
{
	private final DpsActivity _dpsActivity;

	public DpsCordovaInterfaceImpl(DpsWebViewContext dpsWebViewContext)
	{
		this(dpsWebViewContext, Executors.newCachedThreadPool());
	}

	public DpsCordovaInterfaceImpl(DpsWebViewContext dpsWebViewContext, ExecutorService threadPool) {
		super(dpsWebViewContext.getDpsActivity(), threadPool);
		_dpsActivity = dpsWebViewContext.getDpsActivity();
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		// The plugin is registered before the activity is started so a result arriving later finds
		// its callback.
		setActivityResultCallback(command);
		try {
			_dpsActivity.startActivityForResult(this, intent, requestCode, null);
		} catch (RuntimeException e) {
			// Clears the callback if the launch throws, so no stale plugin receives a later,
			// unrelated result.
			activityResultCallback = null;
			throw e;
		}
	}

	@Override
	public Object onMessage(String id, Object data) {
		/* Not Supported by DPS */
		return null;
	}

	@Override
	public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
		// Wraps the single permission so both entry points share one request path.
		String[] permissions = new String[]{permission};
		requestPermissions(plugin, requestCode, permissions);
	}

	@Override
	public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
		// Only one plugin awaits a permission result at a time; a newer request replaces the
		// earlier callback.
		permissionResultCallback = plugin;
		_dpsActivity.requestPermissions(this, permissions, requestCode);
	}
}
