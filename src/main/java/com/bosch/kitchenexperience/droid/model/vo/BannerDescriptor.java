/*
 * Content descriptor for a banner that adds only a tap action string, null until set.
 */
package com.bosch.kitchenexperience.droid.model.vo;

public class BannerDescriptor extends ContentDescriptor {
    public String tapAction;

    public BannerDescriptor() {
        super();

        tapAction = null;
    }
}
