/*
 * Creates settings-styled alert dialogs on the activity that MainApplication reports as current.
 * The @Inject fields are filled by the members injector after the empty constructor runs, so they
 * are null until injection completes. Only the chrome customization and font utilities are read
 * here.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.app.Activity;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.chrome.ChromeAlertDialog;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.chrome.ChromeStyleDescriptor;
import com.bosch.kitchenexperience.droid.chrome.ChromeViewType;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility functions for easier Alert handling.
 */
@Singleton
public class AlertUtils {

	@Inject PreferencesService _preferencesService;

	@Inject
	NetworkUtils _networkUtils;

	@Inject
	ThreadUtils _threadUtils;

	@Inject
	ChromeCustomization _chromeCustomization;

	@Inject
	FontUtils _fontUtils;

	/**
	 * Constructor of the {@link AlertUtils}.
	 */
	@Inject
	public AlertUtils() {
	}

	/**
	 * Creates an alert dialog styled with the settings chrome style.
	 *
	 * @return
	 *         The dialog, or null if there is no current activity.
	 */
	public ChromeAlertDialog createAlertBuilder() {

		ChromeStyleDescriptor ccsd;

		// With no current activity there is nothing to attach the dialog to, so the method logs an
		// error and returns null; callers must check the result.
		Activity ccomCurrentActivity = MainApplication.getCurrentActivity();
		
		ChromeAlertDialog localAlertDialog = null;

		if (ccomCurrentActivity != null) {
            // The SETTINGS chrome style sets the look of every alert built here.
            ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);

			localAlertDialog = new ChromeAlertDialog(MainApplication.getCurrentActivity(), ccsd, _fontUtils);
		} else {
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
		}

		return localAlertDialog;
	}
}
