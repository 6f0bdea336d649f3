package com.bosch.kitchenexperience.droid.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils {

	private ConnectivityManager _connectivityManager;
	private boolean _isConnected = false;
	private NetworkInfo _networkInfo = null;

	/**
	 * While this set is non-empty, the connectivity receiver is registered, and _isConnected is
	 * kept up to date.
	 */
	private final Set<Object> _networkMonitors = new HashSet<Object>();
	private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
			updateNetworkInfo(ni);
		}
	};
	private Context _context;
	private final SignalFactory.SignalImpl<PropertyChange<NetworkUtils>> _networkChangedSignal;

	@Inject
	public NetworkUtils(SignalFactory signalFactory, Application app) {

		// Application lifecycle callbacks make each resumed activity a monitor, removed again when
		// it pauses.
		_context = (Context) app;

		// listen for whenever the activity is paused/resumed so we can
		// register/unregister for network changes

		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				NetworkUtils.this.monitorNetworkState(activity);
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
				NetworkUtils.this.stopMonitoringNetworkState(activity);
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});

		_networkChangedSignal = signalFactory.createSignal();
	}

	/**
	 * Allows specified object to monitor network state. When at least one object is monitoring network state and the
	 * network info changes or the device becomes connected or disconnected, NetworkChangedSignal will be dispatched.
	 */
	public synchronized void monitorNetworkState(Object monitor) {
		// Only the first monitor registers the receiver; a duplicate add has no effect, because
		// the set ignores it.
		if (_networkMonitors.isEmpty()) {
			// Register on monitor list when the first monitor is added.
			DpsLog.d(DpsLogCategory.NETWORK, "Registering receiver to monitor network state.");
			_context.registerReceiver(_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			updateNetworkInfo(); // update initial state, without this isOnline() will return false until the network
								 // state changes.
		}
		// This runs after the registration, so the emptiness check above sees the state before the
		// add.
		if (_networkMonitors.add(monitor)) {
			DpsLog.d(DpsLogCategory.NETWORK, "Object added to monitor network state: %s", monitor);
		}
	}

	public synchronized void stopMonitoringNetworkState(Object monitor) {
		// The receiver is unregistered only when the last remaining monitor is the one leaving;
		// removing an unknown monitor does nothing.
		if (_networkMonitors.size() == 1 && _networkMonitors.contains(monitor)) {
			// the one monitoring the network is removing itself.
			DpsLog.d(DpsLogCategory.NETWORK, "Unregistering receiver that monitors network state.");
			_context.unregisterReceiver(_connectivityReceiver);
		}
		if (_networkMonitors.remove(monitor)) {
			DpsLog.d(DpsLogCategory.NETWORK, "Object no longer needs to monitor network state: %s", monitor);
		}
	}

	public void updateNetworkInfo() {
		ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		updateNetworkInfo(ni);		
	}

	/**
	 * The manager is needed only for the metered flag in the log output.
	 */
	synchronized void updateNetworkInfo(NetworkInfo newInfo) {
		if (_connectivityManager == null) {
			_connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		boolean changed = false;
		NetworkInfo oldInfo = _networkInfo;
		// The signal fires on a change in network identity or state, or when the connected flag
		// differs from the cached value.
		if (!areNetworkInfosEqual(_networkInfo, newInfo)) {
			changed = true;
			_networkInfo = newInfo;
			_isConnected = _networkInfo != null && _networkInfo.isConnected();
		} else if (_networkInfo != null && _networkInfo.isConnected() != _isConnected) {
			changed = true;
			_isConnected = _networkInfo.isConnected();
		}

		if (changed) {

			if (_networkInfo != null) {
				MoreObjects.ToStringHelper logString = MoreObjects.toStringHelper(_networkInfo)
					.add("type", _networkInfo.getTypeName())
					.add("subtype", _networkInfo.getSubtypeName())
					.add("extra", _networkInfo.getExtraInfo())
					.add("state", _networkInfo.getState())
					.add("detailedState", _networkInfo.getDetailedState())
					.add("isAvailable", _networkInfo.isAvailable())
					.add("isFailover", _networkInfo.isFailover())
					.add("isRoaming", _networkInfo.isRoaming())
					.add("reason", _networkInfo.getReason())
					.add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager)); 
				DpsLog.d(DpsLogCategory.UTILS, "Network: %s", logString.toString());
			} else {
				DpsLog.d(DpsLogCategory.UTILS, "Network: none");
			}

			// The signal carries both the old and the new info; either one may be null, meaning no
			// network.
			PropertyChange<NetworkUtils> change = new PropertyChange<NetworkUtils>(this, null, oldInfo, _networkInfo, NetworkUtils.this);
			_networkChangedSignal.dispatch(change);
		}
	}

	/**
	 * Gets if the device is online.  If no objects are monitoring network state, this method will make a call to 
	 * android to figure out if we're online.  If at least one object is monitoring network state, we'll return the 
	 * last known network state.
	 */
	public synchronized boolean isOnline() {
		boolean isOnline = false;
		// With no monitors the cached value may be stale, so the system is asked directly instead.
		if (!_networkMonitors.isEmpty()) {
			// use the last known connected state; it gets updated with every network change.
			isOnline = _isConnected;
		}
		else {
			// Just ask android here.
			ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
			isOnline = ni != null && ni.isConnected();
		}
		
		return isOnline;
	}
	
	/**
	 * Gets the network changed signal. This will dispatch when someone is listening to the network and a network change
	 * happens.
	 */
	public Signal<PropertyChange<NetworkUtils>> getNetworkChangedSignal() {
		return _networkChangedSignal;
	}

	/**
	 * Returns true if the specified network info correspond to the same network and false otherwise.
	 *
	 * @param n1 first network info object to compare.
	 * @param n2 second network info object to compare.
	 * @return true if n1 and n2 are equal and false otherwise.
	 */
	boolean areNetworkInfosEqual(NetworkInfo n1, NetworkInfo n2) {

		boolean isEqual = true;
		// Covers two nulls, or the same instance.
		if (n1 == n2) {
			return true;
		}
		if (n1 == null || n2 == null) {
			return false;
		}
		// Compares the fields one by one; a difference in any of them, the extra info and reason
		// strings included, counts as a different network.
		if (!Objects.equal(n1.getType(), n2.getType())) {
			isEqual = false;
		}
		if (!Objects.equal(n1.getSubtype(), n2.getSubtype())) {
			isEqual = false;
		}
		if (!Objects.equal(n1.getState(), n2.getState())) {
			isEqual = false;
		}
		if (!Objects.equal(n1.getDetailedState(), n2.getDetailedState())) {
			isEqual = false;
		}
		if (!Objects.equal(n1.isAvailable(), n2.isAvailable())) {
			isEqual = false;
		}
		if (!Objects.equal(n1.isFailover(), n2.isFailover())) {
			isEqual = false;
		}
		if (!Objects.equal(n1.isRoaming(), n2.isRoaming())) {
			isEqual = false;
		}
		if (!Objects.equal(n1.getExtraInfo(), n2.getExtraInfo())) {
			isEqual = false;
		}
		if (!Objects.equal(n1.getReason(), n2.getReason())) {
			isEqual = false;
		}

		return isEqual;
	}
}
