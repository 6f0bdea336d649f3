/*
 * Entity descriptor for a shared resource that adds a lastModified string, null until set.
 */
package com.bosch.kitchenexperience.droid.model.vo;

public class SharedResourceDescriptor extends EntityDescriptor {
    public String lastModified;

    public SharedResourceDescriptor() {
        super();
        lastModified = null;
    }
}
