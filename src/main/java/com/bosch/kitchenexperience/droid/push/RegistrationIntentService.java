package com.bosch.kitchenexperience.droid.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Gets the GCM token from InstanceID and registers it with the app's server.
 * 
 */
public class RegistrationIntentService extends IntentService
{
    public static final String PUSH_REGISTRATION_COMPLETE = "PushRegistrationComplete"; 
    /**
     * Each entry is subscribed as "/topics/<name>"; "global" becomes "/topics/global".
     */
    private static final String[] TOPICS = {"global"};

	// Injected Instance Variables **************************************************

	@Inject
	PushService _pushService;
	
	@Inject
	SettingsService _settingsService;
	
	// Constructor Methods **********************************************************
	
    public RegistrationIntentService()
    {
        super("RegIntentService");
        // Injection happens in the constructor, so _pushService refers to the shared singleton
        // before onHandleIntent runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    // Overridor Methods ****************************************************

    /** 
     * Runs on a worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        //shouldn't be running, but just in case
        if(_settingsService.isPushEnabled())
        {
            // When push is disabled in the settings, no broadcast is sent, so PushService keeps
            // its initialized flag set.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            try
            {
                InstanceID instanceID = InstanceID.getInstance(this);
                // This call blocks on the network, which is allowed here because onHandleIntent
                // runs on a worker thread.
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
                
                DpsLog.i(DpsLogCategory.PUSH, "GCM Registration Token received");

                // Send the registration to the app's server.
                sendRegistrationToServer(token);

                // Subscribe to topic channels
                subscribeTopics(token);

                // Record that the token has been sent to the server.
                sharedPreferences.edit().putBoolean("pushTokenSentToServer", true).apply();
            }                
            catch (Exception e)
            {
                // Any failure, including one from topic subscription after a successful server
                // call, stores false, and PushService then clears its flag so a retry can run.
                DpsLog.d(DpsLogCategory.PUSH, e, "Failed to complete token refresh");

                // Mark the token as not sent.
                sharedPreferences.edit().putBoolean("pushTokenSentToServer", false).apply();
            }

            // Notify that registration has completed.
            Intent registrationComplete = new Intent(PUSH_REGISTRATION_COMPLETE);
            // The broadcast is sent whether or not registration worked; the receiver reads the
            // stored flag to decide.
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        }
    }

    // Private Methods *******************************************************

    /**
     * Register any new token with our application server.
     *
     * @param token The new registration token.
     */
    private void sendRegistrationToServer(final String token)
    {
        // The token is stored and handed to analytics even when the RPS call that follows fails.
        _pushService.setGcmToken(token);
        _pushService.registerAppWithRps(token,getString(R.string.gcm_defaultSenderId));
    }
    
    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException
    {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        
        for (String topic : TOPICS)
        {
            // A failure on one topic throws and skips the remaining topics.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
