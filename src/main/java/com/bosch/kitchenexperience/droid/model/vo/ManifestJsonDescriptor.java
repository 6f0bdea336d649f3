/*
 * Manifest holding format and target viewer versions, resources keyed by string, a list of shared
 * resources, and a map from a shared Resource to its DynamicContentSharedResource. All three
 * collections are final and created empty, so they are filled in place.
 */
package com.bosch.kitchenexperience.droid.model.vo;

import com.bosch.kitchenexperience.droid.model.joins.DynamicContentSharedResource;
import com.bosch.kitchenexperience.droid.utils.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifestJsonDescriptor extends EntityDescriptor {
    
    public Version formatVersion;
    public Version targetViewerVersion;
    public final HashMap<String, Resource> resources;
    public final List<Resource> sharedResources;
    /**
     * Resource defines no equals or hashCode, so a lookup here matches only the same Resource
     * instance, not another one with the same href.
     */
    public final Map<Resource, DynamicContentSharedResource> sharedResourcesMap;
        
    public ManifestJsonDescriptor() {
        formatVersion = null;
        targetViewerVersion = null;
        resources = new HashMap<String, Resource>();
        sharedResources = new ArrayList<Resource>();        
        sharedResourcesMap = new HashMap<Resource, DynamicContentSharedResource>();
    }
}
