/*
 * Abstract base activity that logs every lifecycle callback and records the current phase in
 * _activityState. It registers itself as MainApplication's current activity in onStart, and
 * onDestroy unregisters it only if it is still current. Cordova plugin requests for activity
 * results or permissions get a marshalled request code from a counter that cycles through 1024
 * slots. The map from that code back to the plugin and its own code routes results back when
 * Android delivers them. An orientation listener, enabled only while resumed, dispatches a signal
 * when the display rotation jumps by 180 degrees. PurchasingService also sees activity results and
 * has its purchases cancelled on destroy.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.purchasing.PurchasingService;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.webview.DpsCordovaInterfaceImpl;

import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * A subclass to implement all the cross-activity default activity methods:
 * <p/>
 * 1) Default logging on all activity lifecycle events including <code>onSaveInstanceState</code> and <code>onRestoreInstanceState</code>.
 * <p/>
 * 2) Default state maintenance, routing of activity and permission results back to cordova plugins and a signal
 * for device flips.
 * <p/>
 * 3) Default customizations - the base context is wrapped for Calligraphy fonts.
 */
public abstract class DpsActivity extends AppCompatActivity {

    /**
     * Filled by static injection, not per instance; the constructor reads it, so it must be set
     * before the first subclass instance exists.
     */
    @Inject
    static SignalFactory _signalFactory;
    /**
     * Updated by the lifecycle callbacks and read by isActivityStopped and isActivityResumed;
     * onRestart leaves it unchanged.
     */
    private ActivityState _activityState = ActivityState.UNINITIALIZED;
    /**
     * Keys are marshalled codes in 0..1023. An entry is removed when its result arrives, or
     * replaced when the counter wraps back onto a slot that is still outstanding.
     */
    private HashMap<Integer, CordovaRequest> _cordovaRequestMap = new HashMap<>();
    private final int MAX_CORDOVA_REQUESTS = 1024;
    /**
     * Next slot to hand out; it is reduced modulo MAX_CORDOVA_REQUESTS at the start of
     * createCordovaRequest, so between calls it can briefly hold 1024.
     */
    private int _requestCodeIndex = 0;
    /**
     * Starts at -1, which matches no Surface rotation constant, so the first reading can never
     * count as a flip.
     */
    private int _lastRotation = -1;
    /**
     * Created in the constructor rather than onCreate, so callers can subscribe through
     * getDeviceFlippedSignal before the activity is created.
     */
    private SignalFactory.SignalImpl<Void> _deviceFlippedSignal;
    /**
     * May be null when injection has not happened; both uses below check for null first.
     */
    @Inject PurchasingService _purchasingService;
    /**
     * Built in onCreate, enabled in onResume and disabled in onPause, so sensor events arrive only
     * while the activity is in the foreground.
     */
    private OrientationEventListener _orientationListener;

    public DpsActivity() {
        _deviceFlippedSignal = _signalFactory.createSignal();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Logs the saved bundle's hash, or 0 when there is no saved state, which distinguishes a
        // fresh launch from a re-creation.
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onCreate(%x)", this.getClass().getSimpleName(), this.hashCode(), (savedInstanceState != null ? savedInstanceState.hashCode() : 0));
        super.onCreate(savedInstanceState);

        _activityState = DpsActivity.ActivityState.CREATED;
        _orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The sensor angle passed in is ignored; only the display's current rotation is
                // compared with the last one seen.
                int hardwareOrientation = getWindowManager().getDefaultDisplay().getRotation();
                // Only opposite pairs count: 90 then 270 dispatches, while 0 then 90 does not, so
                // an ordinary portrait-to-landscape turn is not a flip.
                if ((_lastRotation == Surface.ROTATION_0 && hardwareOrientation == Surface.ROTATION_180)
                        || (_lastRotation == Surface.ROTATION_180 && hardwareOrientation == Surface.ROTATION_0)
                        || (_lastRotation == Surface.ROTATION_90 && hardwareOrientation == Surface.ROTATION_270)
                        || (_lastRotation == Surface.ROTATION_270 && hardwareOrientation == Surface.ROTATION_90)) {
                    _deviceFlippedSignal.dispatch(null);
                }
                // Updated on every event, so one flip dispatches once and not again on later
                // events at the same rotation.
                _lastRotation = hardwareOrientation;
            }
        };
    }

    public Signal<Void> getDeviceFlippedSignal() {
        return _deviceFlippedSignal;
    }

    @Override
    protected void onStart() {

        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onStart()", this.getClass().getSimpleName(), this.hashCode());
        super.onStart();

        _activityState = DpsActivity.ActivityState.STARTED;
        // Becomes the application's current activity; clearReferences later clears this only if no
        // other activity has replaced it.
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onResume() {

        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onResume()", this.getClass().getSimpleName(), this.hashCode());
        super.onResume();

        _orientationListener.enable();
        _activityState = DpsActivity.ActivityState.RESUMED;
    }

    @Override
    protected void onPause() {

        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onPause(), isFinishing():%b", this.getClass().getSimpleName(), this.hashCode(), this.isFinishing());
        super.onPause();

        _orientationListener.disable();
        this._activityState = DpsActivity.ActivityState.PAUSED;
    }

    @Override
    protected void onStop() {

        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onStop(), isChangingConfigurations():%b", this.getClass().getSimpleName(), this.hashCode(), this.isChangingConfigurations());
        super.onStop();

        this._activityState = DpsActivity.ActivityState.STOPPED;
    }

    @Override
    protected void onRestart() {

        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onRestart()", this.getClass().getSimpleName(), this.hashCode());
        super.onRestart();
    }

    @Override
    protected void onDestroy() {

        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", this.getClass().getSimpleName(), this.hashCode(), this.isFinishing(), this.isChangingConfigurations());
        // Runs before super.onDestroy so the application stops pointing at this activity as it is
        // torn down.
        clearReferences();
        super.onDestroy();

        // Cancels purchases tied to this activity so they do not outlive it.
        if (_purchasingService != null) {
            _purchasingService.cancelPurchases();
        }
        this._activityState = DpsActivity.ActivityState.DESTROYED;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onConfigurationChanged() to %s",
                this.getClass().getSimpleName(), this.hashCode(),
                (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? "Landscape" : "Portrait");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", this.getClass().getSimpleName(), this.hashCode(), this.isFinishing(), this.isChangingConfigurations());
        super.onActivityResult(requestCode, resultCode, data);

        // Locks the same monitor as the synchronized createCordovaRequest, so a lookup cannot
        // interleave with a slot being assigned.
        synchronized(this) {
            // Codes that createCordovaRequest did not assign find no entry and are not routed to
            // any plugin.
            CordovaRequest request = this._cordovaRequestMap.get(requestCode);
            if (request != null) {
                // The plugin receives its own original request code, not the marshalled slot
                // number.
                request.dpsCordovaInterface.onActivityResult(request.originalRequestCode, resultCode, data);
                // Removing the entry frees the slot, so a later wrap onto it will not log an
                // overwrite.
                this._cordovaRequestMap.remove(requestCode);
            }
        }

        // Every result goes to the purchasing service, including those already routed to a plugin.
        if (_purchasingService != null) {
            _purchasingService.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onSaveInstanceState(%x)", this.getClass().getSimpleName(), this.hashCode(), outState.hashCode());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onRestoreInstanceState(%x)", this.getClass().getSimpleName(), this.hashCode(), (savedInstanceState != null ? savedInstanceState.hashCode() : 0));
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Replaces the plugin's code with a marshalled slot, so two plugins that both use code 1
     * receive, say, slots 5 and 6 and their results are not confused.
     */
    public void startActivityForResult( DpsCordovaInterfaceImpl dpsCordovaInterface, Intent intent, int requestCode, Bundle options) {

        CordovaRequest newCordovaRequest = createCordovaRequest(dpsCordovaInterface, requestCode);
        super.startActivityForResult(intent, newCordovaRequest.marshalledRequestCode, options);
    }

    /**
     * Prepare to request permissions and call onRequestPermissionResult() when permissions are granted or denied.
     * @param dpsCordovaInterface the interface to the requesting cordova plugin
     * @param permissions the specific permissions needed by the plugin
     * @param requestCode constant from the requesting source (java plugin, js plugin, etc) which will be provided
     *                    in the eventual call to onRequestPermissionResult()
     */
    @SuppressLint("NewApi")
    public void requestPermissions(DpsCordovaInterfaceImpl dpsCordovaInterface,
                                   String[] permissions, int requestCode) {

        CordovaRequest newCordovaRequest = createCordovaRequest(dpsCordovaInterface, requestCode);
        super.requestPermissions(permissions, newCordovaRequest.marshalledRequestCode);
    }

    /**
     * Process the result of a permission request.
     * @param requestCode the requestCode sent through requestPermissions()
     * @param permissions the list of permissions handled in this request
     * @param grantResults values describing the results of the requested permissions.
     *                     permissions[i] matches grantResults[i]
     */
    @Override
    @SuppressWarnings("UseSparseArrays")
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Unknown codes are ignored; known ones are routed with the plugin's original code.
        CordovaRequest cordovaRequest = _cordovaRequestMap.get(requestCode);
        if (cordovaRequest != null) {
            try {
                cordovaRequest.dpsCordovaInterface.onRequestPermissionResult(
                        cordovaRequest.originalRequestCode, permissions, grantResults);
            } catch (JSONException e) {
                DpsLog.e(DpsLogCategory.PLUGIN, "JSONException: Parameters fed into the method are not valid");
                e.printStackTrace();
            }
            _cordovaRequestMap.remove(requestCode);
        }
    }

    /**
     * Assigns a slot and records the plugin and its code. Example: when the counter is 1023, slot
     * 1023 is used and the counter becomes 1024. The next call reduces it to 0, and if slot 0 is
     * still outstanding its old entry is replaced, a warning is logged and that earlier plugin
     * never receives its result.
     */
    private synchronized CordovaRequest createCordovaRequest(DpsCordovaInterfaceImpl dpsCordovaInterface, int requestCode) {

        _requestCodeIndex %= MAX_CORDOVA_REQUESTS;
        CordovaRequest newCordovaRequest = new CordovaRequest();
        newCordovaRequest.dpsCordovaInterface = dpsCordovaInterface;
        newCordovaRequest.marshalledRequestCode = _requestCodeIndex;
        newCordovaRequest.originalRequestCode = requestCode;
        // Map.put returns the entry that was previously in this slot, which detects an overwrite.
        CordovaRequest prevCordovaRequest = this._cordovaRequestMap.put(_requestCodeIndex, newCordovaRequest);

        if(prevCordovaRequest != null){
            DpsLog.w(DpsLogCategory.PLUGIN, "createCordovaRequest overwrites outstanding request");
        }
        _requestCodeIndex++;
        return newCordovaRequest;
    }

    /**
     * Inner class holding one outstanding plugin request, keyed in _cordovaRequestMap by its
     * marshalled code.
     */
    private class CordovaRequest {

        /** Used to communicate with the plugin */
        public DpsCordovaInterfaceImpl dpsCordovaInterface;

        /** The request code we send to Android for the collision avoidance */
        public int marshalledRequestCode;

        /** The request code chosen by the plugin. */
        public int originalRequestCode;
    }

    /**
     * Used to clear objects to prevent leaks.
     */
    private void clearReferences(){

        // Clears the application's current activity only when it is this one, so a newer activity
        // that has already started is not unregistered.
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (this.equals(currentActivity)) {
            MainApplication.setCurrentActivity(null);
        }
    }

    /**
     * Values follow the lifecycle order; only STOPPED and RESUMED are queried, and onRestart sets
     * no state.
     */
    enum ActivityState {
        UNINITIALIZED, CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED
    }

    /**
     * Exact match only: PAUSED or DESTROYED return false here.
     */
    public boolean isActivityStopped() {
        return _activityState == ActivityState.STOPPED;
    }

    /**
     * Exact match only: STARTED or PAUSED return false here.
     */
    public boolean isActivityResumed() {
        return _activityState == ActivityState.RESUMED;
    }

}
