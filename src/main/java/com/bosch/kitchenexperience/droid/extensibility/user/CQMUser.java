/*
 * Exposes the user's sign-in state and sign-in actions to Cordova JavaScript. execute dispatches
 * on the action name and answers each call through its CallbackContext with a JSON user info
 * object, an empty success or one of the integer error codes below. The instance keeps two
 * long-lived callbacks: the watchUserInfo callback, which receives later authentication changes,
 * and a pending signOut callback. A handler that initialize registers on the entitlement service's
 * changed signal, and that onDestroy removes, completes both, so a sign-out finishes only when
 * that signal reports isAuthenticated false.
 */
package com.bosch.kitchenexperience.droid.extensibility.user;

import android.app.Activity;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.auth.AuthenticationProvider;
import com.bosch.kitchenexperience.droid.auth.NativeAuthenticationFragment;
import com.bosch.kitchenexperience.droid.auth.WebViewAuthenticationFragment;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementException;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.extensibility.CQMCordovaPlugin;
import com.bosch.kitchenexperience.droid.extensibility.RateLimiter;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.google.common.base.Strings;

import java.io.IOException;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements javascript interface of User Interface Component.
 */
public class CQMUser extends CQMCordovaPlugin {
    /**
     * Filled by the application graph inside the constructor, so they are ready before initialize
     * or execute run.
     */
    @Inject AuthenticationModel _authenticationModel;
    @Inject EntitlementService _entitlementService;
    @Inject NetworkUtils _networkUtils;

    /**
     * Only one watcher is held; a later watchUserInfo call replaces it, and the earlier callback
     * gets no more results.
     */
    private CallbackContext _watchCallbackContext;
    /**
     * Separate limiters, so setAuthToken and refreshSignIn calls are throttled independently and
     * one action's quota does not affect the other.
     */
    private RateLimiter _setAuthTokenLimiter = new RateLimiter(10, 60);
    private RateLimiter _refreshSignInLimiter = new RateLimiter(10, 60);

    //pending sign-out request, completed once the sign-out change is dispatched
    private CallbackContext _signOutCallbackContext = null;

    /**
     * Integer codes passed to callbackContext.error, so the JavaScript side receives them as the
     * error value; for example, a refreshSignIn made while offline yields 41.
     */
    private static final int UNKNOWN_ERROR = 0;
    private static final int INVALID_ARGUMENT_ERROR=10;
    private static final int AUTHENTICATION_SUPPORT_ERROR=11;
    private static final int INVALID_AUTHENTICATION_STATE=12;
    private static final int NETWORK_ERROR = 41;
    private static final int QUOTA_EXCEEDED_ERROR = 42;
    private static final int UNAUTHORIZED = 43;
    /**
     * Default CQMUser constructor.
     */
    public CQMUser() {
        // Inject dependencies.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The base class is initialized first; the handler added here stays registered until
        // onDestroy removes it.
        super.initialize(cordova, webView);
        _entitlementService.getChangedSignal().add(_authenticationChangedHandler);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stays false only for unknown actions; returning false lets Cordova report the call as an
        // invalid action, while every handled branch sets true even when it answered with an
        // error.
        boolean result = false;
        if ("getUserInfo".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "getUserInfo is called");

            final JSONObject userInfo = new JSONObject();
            if (_entitlementService.isAuthenticated()) {
                userInfo.put("isAuthenticated", true);
                // The token is added only when the user is authenticated; a signed-out user gets
                // just isAuthenticated false, with no authToken key.
                userInfo.put("authToken", _entitlementService.getAssociatedToken());
            }
            else{
                userInfo.put("isAuthenticated", false);
            }

            callbackContext.success(userInfo);
            result = true;
        }
        else if ("watchUserInfo".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "watchUserInfo is called");

            _watchCallbackContext = callbackContext;
            // Keep plug-in result alive to re-use in signals.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            // NO_RESULT with keepCallback leaves the JavaScript callback open, so the change
            // handler can send any number of OK results to it later.
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            result = true;

        }
        else if("launchSignInUX".equals(action)){
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "launchSignInUX is called");
            // The online check comes first, so an offline call gets 41 even for a signed-in user;
            // an online, signed-in user gets 12.
            if(_networkUtils.isOnline()) {
                if (!_authenticationModel.isSignedIn()) {
                    final Activity activity = MainApplication.getCurrentActivity();
                    if (_entitlementService.isAuthenticationUsingWebView()) {
                        WebViewAuthenticationFragment.showAuthenticationDialog(activity);
                    } else {
                        NativeAuthenticationFragment.showAuthenticationDialog(activity);
                    }
                    // Success means only that the dialog was shown, not that sign-in completed;
                    // the outcome reaches JavaScript through the watch callback.
                    callbackContext.success();
                } else {
                    callbackContext.error(INVALID_AUTHENTICATION_STATE);
                }
            } else {
                callbackContext.error(NETWORK_ERROR);
            }
            result = true;
        }
        else if("signOut".equals(action)){
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "signOut is called");

            // Only one sign-out may be pending. A second call made before the handler reports
            // isAuthenticated false gets 12, and so does a call made when no user is signed in.
            // The stored callback is answered later by the handler, not here.
            if(_authenticationModel.isSignedIn() && _signOutCallbackContext == null) {
                _signOutCallbackContext = callbackContext;
                _authenticationModel.signOut();
            }
            else {
                callbackContext.error(INVALID_AUTHENTICATION_STATE);
            }
            result = true;
        }
        else if ("refreshSignIn".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "refreshSignIn is called");
            if(_networkUtils.isOnline()) {
                try {
                    //throttle the number of refresh sign-in requests before returning a quota error
                    if (!_refreshSignInLimiter.isLimited()) {
                        _entitlementService.refreshAuthToken();
                        callbackContext.success();
                    } else {
                        callbackContext.error(QUOTA_EXCEEDED_ERROR);
                    }
                } catch (IOException e) {
                    // A refresh that fails over the network is reported the same way as being
                    // offline.
                    callbackContext.error(NETWORK_ERROR);
                }
            } else {
                callbackContext.error(NETWORK_ERROR);
            }
            result = true;
        }
        else if ("setAuthToken".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "setAuthToken is called");

            // getString throws JSONException when there is no first argument, and that exception
            // propagates out of execute instead of producing an error code.
            final String authToken = args.getString(0);
            // The checks run in this order, so an empty token gets 10 even when offline or
            // throttled, and an offline call gets 41 before the quota is checked.
            if (Strings.isNullOrEmpty(authToken)) {
                callbackContext.error(INVALID_ARGUMENT_ERROR);
            }
            else if (!_networkUtils.isOnline()) {
                callbackContext.error(NETWORK_ERROR);
            }
            //throttle the number of set auth token requests before returning a quota error
            else if (_setAuthTokenLimiter.isLimited()) {
                callbackContext.error(QUOTA_EXCEEDED_ERROR);
            } else {
                  try {
                      _entitlementService.authenticateWithToken(authToken);
                      callbackContext.success();
                  }
                  catch (IOException e) {
                      callbackContext.error(NETWORK_ERROR);
                  } catch(EntitlementException entEx) {
                      // Entitlement error codes map to plugin codes: unauthorized to 43, bad
                      // response to 11, unknown to 0 and network unavailable to 41.
                      if (entEx.getErrorCode() == ViewerExceptionCode.UNAUTHORIZED) {
                        callbackContext.error(UNAUTHORIZED);
                      }
                      else if(entEx.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE){
                          callbackContext.error(AUTHENTICATION_SUPPORT_ERROR);
                      }
                      else if(entEx.getErrorCode() == ViewerExceptionCode.UNKNOWN_ERROR){
                          callbackContext.error(UNKNOWN_ERROR);
                      }
                      else if(entEx.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE){
                          callbackContext.error(NETWORK_ERROR);
                      }
                  }
            }
            result = true;
        }
        else{
            DpsLog.e(DpsLogCategory.PLUGIN_USER, "Unsupported method: %s", action);
        }

        return result;
    }

    @Override
    public void onDestroy() {
        // Unregisters the handler added in initialize, so the signal no longer calls into this
        // plugin.
        _entitlementService.getChangedSignal().remove(_authenticationChangedHandler);
    }

    /**
     * Turns entitlement change notifications into watch results. An isAuthenticated change to true
     * sends the current token. A change to false sends an empty token and first completes any
     * pending signOut. An authTokenChanged change sends the new value with the current
     * authenticated state, and other property names send nothing.
     */
    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
        @Override
        public void onDispatch(PropertyChange<AuthenticationProvider> change) {
            try {
                boolean dispatch = false;
                final JSONObject userInfo = new JSONObject();
                if (change.getPropertyName().equals("isAuthenticated")) {
                    if ((Boolean)change.getNewValue()) {
                        // Here isAuthenticated is sent as a boolean, like getUserInfo and the
                        // authTokenChanged branch.
                        userInfo.put("isAuthenticated", true);
                        userInfo.put("authToken", _entitlementService.getAssociatedToken());
                    } else {
                        userInfo.put("isAuthenticated", false);
                        userInfo.put("authToken", "");
                        if(_signOutCallbackContext != null) {
                            _signOutCallbackContext.success();
                            // Cleared after completion so that a later signOut can be accepted
                            // again.
                            _signOutCallbackContext = null;
                        }
                    }

                    dispatch = true;
                } else if(change.getPropertyName().equals("authTokenChanged")){
                    userInfo.put("isAuthenticated", _entitlementService.isAuthenticated());
                    userInfo.put("authToken", change.getNewValue());
                    dispatch = true;
                }

                if (dispatch) {
                    final PluginResult result = new PluginResult(PluginResult.Status.OK, userInfo);
                    // keepCallback keeps the watcher open for the next change; with no watcher
                    // registered the result is dropped, though a pending signOut has still been
                    // completed.
                    result.setKeepCallback(true);
                    if (_watchCallbackContext != null) {
                        _watchCallbackContext.sendPluginResult(result);
                    }
                }
            } catch (JSONException e) {
                // A JSON failure skips the dispatch for this change but leaves the handler
                // registered.
                DpsLog.w(DpsLogCategory.PLUGIN_USER, "JSONObject.put failed");
            }
        }
    };

}
