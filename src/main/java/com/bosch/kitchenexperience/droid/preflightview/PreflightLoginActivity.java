/*
 * Sign-in screen for preflight mode. It shows learn-more and sign-in buttons, starts the Adobe
 * login UI, and reacts to changes in auth status. If the user is already signed in, sign-in goes
 * straight to the drawer. Otherwise it launches login with request code 2002, and the result
 * reaches the session helper through onActivityResult, which reports status to _statusCallback.
 * The helper exists only when MainApplication.isPreflight() is true, so every lifecycle forwarder
 * checks it for null. Login may clear pins and then opens the drawer; logout clears accounts and
 * the saved publication.
 */
package com.bosch.kitchenexperience.droid.preflightview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;
import com.bosch.kitchenexperience.droid.utils.ExternalIntentHandler;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;

import javax.inject.Inject;

public class PreflightLoginActivity extends DpsActivity {

    // Adobe preflight
    private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();
    /**
     * Stays null outside preflight mode, and each forwarding method below checks it.
     */
    public AdobeAuthSessionHelper _authSessionHelper = null;

    @Inject PreferencesService _preferenceService;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject PreflightModel _preflightModel;
    @Inject PinManager _pinManager;

    public PreflightLoginActivity() {
        final MainApplication application = MainApplication.getApplication();
        application.getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_preflight_login);

        View learnMoreButton = findViewById(R.id.button_learn_more);
        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Parses the learn-more URL from resources on each click and passes it to the
                // injected external intent handler.
                _externalIntentHandler.handleUri(Uri.parse(getResources().getString(R.string.preflight_learn_more_url)));
            }
        });

        View signInButton = findViewById(R.id.button_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPreflightSignInPressed();
            }
        });

        if (MainApplication.isPreflight()) {
            // _statusCallback is a field initializer, and these run before the constructor body,
            // so it is already set when the helper is created here.
            _authSessionHelper = new AdobeAuthSessionHelper(_statusCallback);
            _authSessionHelper.onCreate(savedInstanceState);
        }
    }

    public void onPreflightSignInPressed() {
        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign in pressed");
        // A user who is already signed in skips the login UI and goes straight to the drawer.
        if (_uxAuthManager.isAuthenticated()) {
            /*
             * We're already logged in.
             */
            PreflightNavigator.goToDrawerActivity(this);
        } else /* do login via UI */ {
            final AdobeAuthSessionLauncher authSessionLauncher =
                    new AdobeAuthSessionLauncher.Builder()
                            .withActivity(this)
                            .withRequestCode(2002)
                            .build();

            _uxAuthManager.login(authSessionLauncher);
        }
    }

    // Adobe preflight
    public AdobeAuthSessionHelper.IAdobeAuthStatusCallback _statusCallback = new AdobeAuthSessionHelper.IAdobeAuthStatusCallback() {

        @Override
        public void call(AdobeAuthSessionHelper.AdobeAuthStatus status, AdobeAuthException error) {

            if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn) {
                // Handle Auth Token / Login success
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedIn");

                // Has a different user logged in?
                // If so, scrap all the pins
                final String savedAccountID = _preferenceService.getString("PreflightAccountInfo");
                // The account ID saved in preferences is compared with the ID of the user who just
                // logged in.
                final String currentAccountID = _uxAuthManager.getUserProfile().getAdobeID();

                // A missing saved ID counts as a different user, so on a first sign-in every
                // pinned collection is unpinned.
                if ((savedAccountID == null) || (!savedAccountID.equals(currentAccountID))) {
                    _pinManager.unpinAllCollections();
                }

                PreflightNavigator.goToDrawerActivity(PreflightLoginActivity.this);
            } else if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedOut) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedOut");

                _preflightModel.clearAccounts();
                // Clearing the saved publication stops PreflightDrawerActivity.onStart from
                // redirecting to a collection.
                _preferenceService.setString("PreflightPublication", null);
            } else if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoginAttemptFailed) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoginAttemptFailed");
            } else if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLogoutAttemptFailed) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLogoutAttemptFailed");
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        if (_authSessionHelper != null)
            _authSessionHelper.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_authSessionHelper != null)
            _authSessionHelper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_authSessionHelper != null)
            _authSessionHelper.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (_authSessionHelper != null)
            _authSessionHelper.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_authSessionHelper != null)
            _authSessionHelper.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The helper gets the result before super, so it can complete the login started with
        // request code 2002.
        if (_authSessionHelper != null) _authSessionHelper.onActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
