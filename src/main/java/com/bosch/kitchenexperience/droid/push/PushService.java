package com.bosch.kitchenexperience.droid.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.WindowManager;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Service for interfacing with Google Cloud Messaging framework.
 * 
 */
@Singleton
public class PushService 
{
    // Instance Variables ***********************************************************

	@Inject
	SettingsService _settingsService;
	
	@Inject
	AnalyticsTracker _analyticsTracker;

	@Inject
	PreferencesService _preferencesService;

	@Inject
	NetworkUtils _networkUtils;
	
	@Inject
	HttpUtils _httpUtils;

	private boolean _isReceiverRegistered = false;
	private final AtomicBoolean _isInitialized = new AtomicBoolean(false);
	private String _pushToken = null;
	AtomicBoolean _isPlayServiceAvailable = null;
	private Boolean _isUserOptedIn = null;

	// Constructor Methods **********************************************************
	  
	@Inject
	public PushService()
	{
	    MainApplication.getApplication().getApplicationGraph().inject(this);
	    
	    // Preview builds and builds without push never register the receiver or the network
	    // handler, so no registration retry follows from a network change.
	    if(!_settingsService.isPreview() && _settingsService.isPushEnabled())
	    {
    		registerReceiver();
    		_networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
	    }
	}
	
	// Public Methods ***************************************************************

	/**
	 * Determines whether the user has opted into receiving push notifications.
	 * If the status has not been set yet, it is set from the saved push preference first.
	 * 
	 * @return true if the user is opted in
	 */
	public synchronized boolean isUserOptedIn()
	{
		// The lazy first read counts as a state change, so it can start GCM registration or run
		// the opt-out cleanup as a side effect.
		if(_isUserOptedIn == null)
		{
			setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
		}

		return _isUserOptedIn;
	}

	/**
	 * Sets whether or not this service should stop processing push notifications and 
	 * storing/reporting push notifications. If the new user opt in value is the same as the old one, then
	 * we will simply kick off the registration process if the user is opted in an the service 
	 * is not initialized.
	 * 
	 * If userOptIn is null, push is turned on when it is enabled in the settings and this is not a preview.
	 * 
	 * @param userOptIn  true to enable push, false to disable push
	 */
	public synchronized void setUserPushOptIn(final Boolean userOptIn)
	{
	    boolean newValue;
	    
	    if(userOptIn == null)
	    {
	        // A null opt-in falls back to the build defaults: push is on only outside preview and
	        // only when the settings enable it.
	        newValue = !_settingsService.isPreview() && _settingsService.isPushEnabled();
	    }
	    else
	    {
	        newValue = userOptIn;
	    }
	    
	    // Only a real change triggers work; an opt-in equal to the current value only retries an
	    // unfinished registration.
	    if (_isUserOptedIn == null || _isUserOptedIn != newValue)
		{
			_isUserOptedIn = newValue;

			if (_isUserOptedIn == false)
			{
				userOptedOut();
			}
			else
			{
				registerAppWithGcm();
			}
		}
		else if ( _isUserOptedIn == true && _isInitialized.get() == false )
		{
			//already opted in but not registered yet, so retry the registration
			registerAppWithGcm();
		}
	}
    
    /**
     * Check to see if Google Play services is available.
     *
     * @return - true if Google Play services is available
     */
    public boolean isPlayServicesAvailable()
    {
        // The Play Services check runs once; the result, including failure, is cached for the life
        // of this singleton.
        if (_isPlayServiceAvailable == null)
        {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = apiAvailability.isGooglePlayServicesAvailable(MainApplication.getAppContext());
    
            if (resultCode != ConnectionResult.SUCCESS)
            {
                if (apiAvailability.isUserResolvableError(resultCode))
                {
                    final Activity currentActivity = MainApplication.getCurrentActivity();
                    
                    if (currentActivity != null)
                    {
                        // The dialog is shown only when an activity is in the foreground;
                        // otherwise the error is silent, but false is still cached.
                        apiAvailability.getErrorDialog(currentActivity, resultCode,
                                9000).show();
                    }
                }
                else
                {
                    DpsLog.e(DpsLogCategory.PUSH, "This device is not supported.");
                }
                
                _isPlayServiceAvailable = new AtomicBoolean(false);
            }
            else
            {
                _isPlayServiceAvailable = new AtomicBoolean(true);
            }
        }
        
        return _isPlayServiceAvailable.get();
    }

	/**
	 * Sets the GCM token for our push id.
	 */
	public void setGcmToken(final String pushID)
	{
	    _pushToken = pushID;
	    _analyticsTracker.setPushIdentifier(pushID);
	}
	 
	/**
	 * Gets the GCM token.
	 *
	 * @return token or null
	 */
	public String getGcmToken()
	{
		return _pushToken;
	}

	/**
	 * Step 1 in process of obtaining GCM token from the Google Play Services client. The token is retrieved inside of the 
	 * RegistrationIntentService which runs in the background.
	 */
	private void registerAppWithGcm()
	{
	    // compareAndSet lets only one caller start registration until the flag is cleared by
	    // failure, opt-out or an unsent token.
	    if (_isInitialized.compareAndSet(false, true))
		{
			if(false == isPlayServicesAvailable())
			{
				//reset state so user can try again
				_isInitialized.set(false);
			}
			else
			{
				Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
				MainApplication.getAppContext().startService(intent);
			}
		}
	}

	/**
	 * Registers the receiver for the registration complete broadcast, once.
	 */
	private void registerReceiver()
	{
		// The flag keeps the local broadcast receiver from being registered twice with the
		// manager.
		if(_isReceiverRegistered == false)
		{
			LocalBroadcastManager.getInstance(MainApplication.getAppContext()).registerReceiver(_registrationBroadcastReceiver,
			 new IntentFilter(RegistrationIntentService.PUSH_REGISTRATION_COMPLETE));

			_isReceiverRegistered = true;
		}
	}

	/**
     * Called when the user opts out of push notifications. Stops the registration service
     * and clears the local token.
     */
    private void userOptedOut()
    {
    	//don't talk to GCM anymore since user opted out of push
    	Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
    	MainApplication.getAppContext().stopService(intent);

    	//remove local token
    	setGcmToken(null);
    	// The flag is cleared after the token so that a later opt-in starts a new registration.
    	_isInitialized.set(false);
    }

    /**
     * Listener that alerts PushService when network conditions change, so registration
     * can be retried once the device is back online.
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>> () {
        
        @Override
        public void onDispatch( PropertyChange<NetworkUtils> data )
        {
            //if network is lost and comes back again
            NetworkInfo oldValue = (NetworkInfo) data.getOldValue();
            NetworkInfo newValue = (NetworkInfo) data.getNewValue();
    
            // A retry runs only on a change from offline, or no network, to connected; staying
            // connected fires nothing.
            if ((oldValue == null || oldValue.isConnected() == false) &&
                 (newValue != null && newValue.isConnected() ))
            {
                //User is back
                DpsLog.d(DpsLogCategory.PUSH, "We're back online. Attempt to register with GCM.");
    
                //get last user state and set in the service - will kick off retry
                setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
            }
        }
    };                 

    /**
  	 * Broadcast receiver for the intent that notifies us when the GCM token is ready and sent to the server.
  	 */
    private final BroadcastReceiver _registrationBroadcastReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	// The outcome is read from the shared preference that RegistrationIntentService writes
        	// just before it broadcasts, not from the intent.
        	boolean sentToken = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pushTokenSentToServer", false);
            if (sentToken) 
            {            	
            	DpsLog.d(DpsLogCategory.PUSH,"Token retrieved and sent to server! You can now use gcm...");

            	//don't need network handler anymore since init was ok
            	_networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
            } 
            else 
            {
            	//reset state so user can try again
            	_isInitialized.set(false);
            	
            	DpsLog.w(DpsLogCategory.PUSH,"An error occurred while either fetching the InstanceID token, sending the fetched token to the server or subscribing to the PubSub topic.");
            }
        }
    };
    
	/**
	 * Called after GCM has provided a push id. This will then use the push id
	 * to register with the RPS services.
	 * 
	 * @param pushID
	 *            The ID from GCM.
	 * @param senderId
	 *            The GCM sender id.
	 * @return false if the registration failed
	 */
    public synchronized boolean registerAppWithRps(String pushID, String senderId)
    {
        boolean status = true;
        Publication pub = MainApplication.getPublication().getCurrent();
        String rpsEndpoint = pub.getPushEndpointHref();
        
        if (rpsEndpoint == null || rpsEndpoint.isEmpty())
        {
            status = false;
            DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: Missing RPS endpoint!");
        }
        else
        {
            ResponseBody response = null;
            
            try
            {
                FormBody.Builder formBuilder = new FormBody.Builder();
                
                formBuilder.add("deviceToken", pushID);
                formBuilder.add("deviceSegment", _settingsService.getSegmentName());
                formBuilder.add("deviceDimension", getScreenDimension());
                // A fresh random UUID is sent on each registration, so this value differs every
                // call.
                formBuilder.add("userEntitlementId", UUID.randomUUID().toString());
                formBuilder.add("applicationVersion", MainApplication.getViewerVersion());
                formBuilder.add("osVersion", Build.VERSION.RELEASE);
                formBuilder.add("androidProjectNumber", senderId);
                formBuilder.add("androidModelNumber", Build.MODEL);
                
                String aid = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(),
                                                     Settings.Secure.ANDROID_ID);
                
                if( aid != null )
                {
                    formBuilder.add("androidId",aid);
                }
                    
                Request.Builder requestBuilder = _httpUtils.createRequestBuilder()
                        .url(rpsEndpoint)
                        .post(formBuilder.build());

                Request request = requestBuilder.build();
                String projectId = _settingsService.getProjectId();
                // The request is rebuilt to add the tenant and client headers on top of the
                // builder from HttpUtils.
                request = request.newBuilder().addHeader("x-tenant-id", projectId).addHeader("x-notification-client-id","pb").build();
                
                Response httpResponse = _httpUtils.getHttpClient().newCall(request).execute();
                
                response = httpResponse.body();
                
                if(!httpResponse.isSuccessful())
                {
                    // response.string() reads the body; the finally block still closes it.
                    DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: " + response.string());
                    status = false;
                }
            }
            catch(Exception e)
            {
                DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: ", e);
                status = false;
            }
            finally
            {
                if(response != null)
                {
                    response.close();
                }
            }
        }

        // Returns false for a missing endpoint, a non-2xx status or any exception; the caller in
        // RegistrationIntentService ignores it.
        return status;
    }
    
    /**
     * Get the dimensions of the screen the device is using
     *
     * @return String representation of screen dimensions, larger side first, i.e. 1450x1050
     */
    private String getScreenDimension()
    {
        Point point = new Point();
        // The application context's window manager is used, so no current activity is needed.
        WindowManager windowManager = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        
        display.getSize(point);
        
        String dimension;
        
        // The larger side always comes first, whatever the orientation: a 1050x1450 portrait
        // screen gives "1450x1050".
        if(point.x > point.y)
        {
            dimension = Integer.toString(point.x) + "x" + Integer.toString(point.y);
        }
        else
        {
            dimension = Integer.toString(point.y) + "x" + Integer.toString(point.x);
        }
        
        return dimension;
    }
}
