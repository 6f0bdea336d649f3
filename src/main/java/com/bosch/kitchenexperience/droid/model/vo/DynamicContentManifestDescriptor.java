/*
 * Manifest data for dynamic content: format and target viewer versions, modification date, index
 * type and reference, overlays reference, a resource map keyed by string, and an array of shared
 * resources. resources is final and created empty, so it is filled in place and never replaced,
 * while sharedResources starts null.
 */
package com.bosch.kitchenexperience.droid.model.vo;

import com.bosch.kitchenexperience.droid.utils.Version;

import java.util.Date;
import java.util.HashMap;

public class DynamicContentManifestDescriptor extends EntityDescriptor {
    public Version formatVersion;
    public Version targetViewerVersion;
    public Date dateModified;
    public String indexType;
    public String indexHRef;
    public String overlaysHRef;
    public final HashMap<String, Resource> resources;
    public Resource[] sharedResources;

    public DynamicContentManifestDescriptor() {
        formatVersion = null;
        targetViewerVersion = null;
        dateModified = null;
        indexType = null;
        indexHRef = null;
        overlaysHRef = null;
        resources = new HashMap<String, Resource>();
        sharedResources = null;
    }

    /**
     * The constant is on the left, so a null indexType gives false instead of throwing; the match
     * is exact and case-sensitive, so "TEXT/HTML" also gives false.
     */
    public boolean isHtmlIndexType() {
        return "text/html".equals(indexType);
    }
}
