package com.bosch.kitchenexperience.droid.auth;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class which allows creation of {@link AuthenticationHandler}s
 * 
 */
@Singleton
public class AuthenticationHandlerFactory {

    /** The dagger {@link ObjectGraph} allowing setting of injected members */
    @Inject
    ObjectGraph _applicationGraph;

    /**
     * Injectable constructor; the object graph field is set afterwards by members injection.
     */
    @Inject
    public AuthenticationHandlerFactory() {
    }

    /**
     * <p>
     * <b>Create an {@link AuthenticationHandler} with its injected members
     * set</b>
     * </p>
     * 
     * @param authFragment
     *            the {@link NativeAuthenticationFragment} we are dealing with
     * @return the new {@link AuthenticationHandler}
     */
    public AuthenticationHandler createAuthenticationHandler(NativeAuthenticationFragment authFragment) {
        // The constructor rejects a null fragment before injection runs.
        AuthenticationHandler handler = new AuthenticationHandler(authFragment);
        // Injection must run before returning: until then the handler's model and thread utility
        // fields are null.
        _applicationGraph.inject(handler);
        return handler;
    }

}
