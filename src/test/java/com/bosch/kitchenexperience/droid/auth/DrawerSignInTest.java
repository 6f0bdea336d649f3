package com.bosch.kitchenexperience.droid.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign in and out from the viewer's drawer: its Sign In row opens the native dialog, the users
 * file's credentials sign in and the row offers Sign Out, which signs out and returns to the top
 * level content.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerSignInTest {

    /**
     * A new server starts before each test and is stopped after it, so a test never sees another
     * test's session.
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
    public void drawerSignsInAndOut() throws Exception {
        // The launcher intent starts the app as a user would; get returns the activity once it is
        // created.
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        final View screen = activity.getWindow().getDecorView();
        // Waits up to 60000 ms for the drawer to list the Sign In row, since the project info
        // loads in the background first.
        assertTrue(AppDriver.runUntil(60000, () -> findText(screen.findViewById(R.id.drawer_list), activity.getString(R.string.menu_sign_in)) != null));

        findText(screen.findViewById(R.id.drawer_list), activity.getString(R.string.menu_sign_in)).performClick();
        assertTrue(AppDriver.runUntil(20000, () -> activity.getFragmentManager().findFragmentByTag("AuthDialog") != null));
        final NativeAuthenticationFragment dialog = (NativeAuthenticationFragment) activity.getFragmentManager().findFragmentByTag("AuthDialog");
        // The theme's colours leave the Sign In button's label readable on the button.
        Button signIn = (Button) dialog.getDialog().findViewById(R.id.auth_button_positive);
        // 4.5 is the WCAG AA contrast minimum for normal text; the cast requires the button's
        // background to be a plain ColorDrawable.
        assertTrue(ColorUtils.calculateContrast(signIn.getCurrentTextColor(), ((ColorDrawable) signIn.getBackground()).getColor()) >= 4.5);
        ((EditText) dialog.getDialog().findViewById(R.id.auth_edit_id)).setText("chef@kitchen.example");
        ((EditText) dialog.getDialog().findViewById(R.id.auth_edit_password)).setText("sous-vide-42");
        dialog.getDialog().findViewById(R.id.auth_button_positive).performClick();
        assertTrue(AppDriver.runUntil(60000, () -> findText(screen.findViewById(R.id.drawer_list), activity.getString(R.string.menu_sign_out)) != null));
        // The dialog's model stays readable after the dialog is gone, so it is used to check the
        // signed-in state.
        assertTrue(dialog._authenticationModel.isSignedIn());

        findText(screen.findViewById(R.id.drawer_list), activity.getString(R.string.menu_sign_out)).performClick();
        assertTrue(AppDriver.runUntil(60000, () -> findText(screen.findViewById(R.id.drawer_list), activity.getString(R.string.menu_sign_in)) != null));
        assertFalse(dialog._authenticationModel.isSignedIn());
        // The restart follows the drawer's change, once non-entitled pins are dropped.
        final Intent[] home = new Intent[1];
        // The lambda can't assign a local, so the array holds the intent; getNextStartedActivity
        // removes the intent from the queue as it returns it.
        assertTrue(AppDriver.runUntil(60000, () -> (home[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null));
        assertEquals(CollectionActivity.class.getName(), home[0].getComponent().getClassName());
        assertTrue(home[0].hasExtra("load_at"));
    }

    /**
     * The text view under the view showing exactly that text, laid out whether or not shown. The
     * tests look in the drawer's list: a paywall on a page beside holds a "Sign In" text too.
     */
    static TextView findText(View view, String text) {
        // contentEquals compares any CharSequence, so styled text in the view still matches the
        // plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // Search is depth first in child order and returns the first match; visibility is never
        // checked, so hidden rows are found too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
