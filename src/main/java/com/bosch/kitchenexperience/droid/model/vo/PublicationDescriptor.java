/*
 * Publication-level data: title, product ids, top-level collections keyed by string, and social
 * sharing and search flags. topLevelContent starts as an empty map so entries can be added without
 * a null check, and every other field starts null.
 */
package com.bosch.kitchenexperience.droid.model.vo;

import java.util.HashMap;
import java.util.List;

public class PublicationDescriptor extends EntityDescriptor {
    public String title;
    public List<String> productIds;
    public HashMap<String, CollectionDescriptor> topLevelContent;
    public Boolean socialSharingEnabled;
    public Boolean searchEnabled;
    public Boolean searchPreflightEnabled;
    public Boolean searchProductionEnabled;

    public PublicationDescriptor() {
        title = null;
        productIds = null;
        topLevelContent = new HashMap<String, CollectionDescriptor>();
        socialSharingEnabled = null;
        searchEnabled = null;
        searchPreflightEnabled = null;
        searchProductionEnabled = null;
    }
}
