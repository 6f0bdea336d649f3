/*
 * Holds a device ticket, null until set, and an initially empty list of associated devices, each
 * with an id and authToken.
 */
package com.bosch.kitchenexperience.droid.entitlement;

import java.util.ArrayList;
import java.util.List;

public class EntitlementResponse {

    public String deviceTicket = null;
    public List<AssociatedDevice> associatedDevices = new ArrayList<>();

    public static class AssociatedDevice {

        public String id = null;
        public String authToken = null;
    }

}
