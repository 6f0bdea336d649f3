/*
 * Adds an offers list, starting empty, to the inherited entitlement response fields.
 */
package com.bosch.kitchenexperience.droid.entitlement;

import java.util.ArrayList;
import java.util.List;

public class OffersResponse extends EntitlementResponse {

    public List<Offer> offers = new ArrayList<>();
}
