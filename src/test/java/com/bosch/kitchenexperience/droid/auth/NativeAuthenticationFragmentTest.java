package com.bosch.kitchenexperience.droid.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.library.settings.SettingsActivity;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The native sign-in dialog against the stand-in integrator (auth v2): an empty field is refused
 * before any request, a wrong password shows the error text, the users file's credentials sign in.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAuthenticationFragmentTest {

    /**
     * A fresh server for each test keeps any session from leaking between tests.
     */
    @Before
    public void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void signsInWithTheUsersCredentials() throws Exception {
        Activity activity = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).get();
        EntitlementService entitlementService = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
        // The project info is fetched first; the dialog is only shown once isAuthenticationEnabled
        // confirms it.
        entitlementService.refreshProjectInfo();
        assertTrue(entitlementService.isAuthenticationEnabled());

        NativeAuthenticationFragment.showAuthenticationDialog(activity);
        final NativeAuthenticationFragment dialog = (NativeAuthenticationFragment) activity.getFragmentManager().findFragmentByTag("AuthDialog");
        final AuthenticationModel model = dialog._authenticationModel;
        EditText id = (EditText) dialog.getDialog().findViewById(R.id.auth_edit_id);
        EditText password = (EditText) dialog.getDialog().findViewById(R.id.auth_edit_password);
        final TextView error = (TextView) dialog.getDialog().findViewById(R.id.auth_error_text);

        // With both fields empty the dialog must show the bad-username text, and no state-changing
        // operation may have started.
        dialog.getDialog().findViewById(R.id.auth_button_positive).performClick();
        assertEquals(activity.getString(R.string.authenticationBadUsername), error.getText().toString());
        assertTrue(error.isShown());
        assertNull(model.getCurrentStateChangingOperation());

        id.setText("chef@kitchen.example");
        password.setText("wrong");
        dialog.getDialog().findViewById(R.id.auth_button_positive).performClick();
        // Waits for an error to come back from the server; the assertion after it requires the
        // not-temporary failure text.
        assertTrue(AppDriver.runUntil(60000, () -> error.getText().length() > 0));
        assertEquals(activity.getString(R.string.authenticationFailedNotTemporary), error.getText().toString());
        assertFalse(model.isSignedIn());

        password.setText("sous-vide-42");
        dialog.getDialog().findViewById(R.id.auth_button_positive).performClick();
        // Runs the pending fragment transactions so the progress dialog is attached before it is
        // looked up by tag.
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("AuthProgressDialog"));
        // getDialog returning null means the sign-in dialog was dismissed once signing in
        // succeeded.
        assertTrue(AppDriver.runUntil(60000, () -> model.isSignedIn() && dialog.getDialog() == null));
        // The progress dialog is gone by then as well.
        assertNull(activity.getFragmentManager().findFragmentByTag("AuthProgressDialog"));
    }
}
