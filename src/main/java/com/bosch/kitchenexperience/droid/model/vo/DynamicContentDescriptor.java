/*
 * Abstract content descriptor for content with a root File location and a trusted-content flag,
 * both null until set.
 */
package com.bosch.kitchenexperience.droid.model.vo;

import java.io.File;

public abstract class DynamicContentDescriptor extends ContentDescriptor {
    public File root;
    public Boolean isTrustedContent;

    public DynamicContentDescriptor() {
        root = null;
        isTrustedContent = null;
    }
}
