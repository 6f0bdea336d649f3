package com.bosch.kitchenexperience.droid.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class which allows creation of {@link AuthProgressDialog}s
 * 
 */
@Singleton
public class AuthProgressDialogFactory {

    /**
     * Empty injectable constructor; it lets Dagger create the single instance this singleton scope
     * allows.
     */
    @Inject
    public AuthProgressDialogFactory() {
    }

    /**
     * <p>
     * <b>Creates a {@link AuthProgressDialog} which can be used to inform
     * the user (e.g. during authentication).</b>
     * </p>
     * 
     */
    public AuthProgressDialog createAuthProgressDialog() {
        // Every call returns a new dialog, so callers own the instance they get and nothing is
        // shared between sign-in attempts.
        return new AuthProgressDialog();
    }
}
