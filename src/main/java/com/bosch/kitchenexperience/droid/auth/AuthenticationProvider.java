package com.bosch.kitchenexperience.droid.auth;

import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;

/**
 * Provider for user authentication.
 * 
 */
public interface AuthenticationProvider {

    /**
     * This method performs the actual sign in.
     * 
     * @param userName
     *            The user name when using a normal form sign in UI.
     * @param password
     *            The password when using a normal form sign in UI.
     * @param domain
     *            The domain.
     * 
     * @return True if successful.
     * @throws Exception
     *             if an error occurs during authentication.
     */
    boolean authenticate(String userName, String password, String domain) throws Exception;

    /**
     * This method performs the actual logout.
     */
    void logout();

    /**
     * Is User Authenticated?
     */
    boolean isAuthenticated();

    /**
     * Is user authentication enabled?
     */
    boolean isAuthenticationEnabled();

    /**
     * Is user authentication using a web view?
     */
    boolean isAuthenticationUsingWebView();

    /**
     * Gives the Changed Signal to listen for changed notifications.
     */
    Signal<PropertyChange<AuthenticationProvider>> getChangedSignal();
}
