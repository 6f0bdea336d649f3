/*
 * Holds a total item count next to a list of content descriptors, both null until set; the count
 * is a separate field and is not derived from the list size.
 */
package com.bosch.kitchenexperience.droid.model.vo;

import java.util.List;

public class ElementsDescriptor extends EntityDescriptor {
    public Integer totalNumberOfItems;
    public List<ContentDescriptor> elements;

    public ElementsDescriptor() {
        totalNumberOfItems = null;
        elements = null;
    }
}
