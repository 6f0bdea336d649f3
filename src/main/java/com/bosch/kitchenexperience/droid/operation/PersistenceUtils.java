/*
 * Injectable singleton with no state or behavior of its own.
 */
package com.bosch.kitchenexperience.droid.operation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils {

    @Inject
    public PersistenceUtils() {
    }
}
