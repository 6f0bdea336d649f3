/*
 * Banner variant of DynamicContentDescriptor that inherits its root File and trust flag and adds
 * no fields.
 */
package com.bosch.kitchenexperience.droid.model.vo;

public class DynamicBannerDescriptor extends DynamicContentDescriptor {

    public DynamicBannerDescriptor() {
        super();
    }
}
