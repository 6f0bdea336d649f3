package com.bosch.kitchenexperience.droid.articlemodel;

/**
 * A set property overlay action sets a property to the specified value.
 */
public final class SetPropertyOverlayAction extends OverlayAction {
    /**
     * Name and value are both plain strings with no default.
     */
    public String propertyName;
    public String propertyValue;
}
