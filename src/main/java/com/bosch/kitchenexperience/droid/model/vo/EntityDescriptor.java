/*
 * Abstract root of the descriptor types, holding self link, id, name, version, shell flag,
 * published, created and modified dates, publication id, URL, string-keyed links, and an edge auth
 * token with its timestamp, expiration, duration and scope. Every object field starts null and
 * isSideloaded starts false.
 */
package com.bosch.kitchenexperience.droid.model.vo;

import java.util.Date;
import java.util.Map;

public abstract class EntityDescriptor {
    public String selfHref;
    public String entityId;
    public String name;
    public String version;

    /**
     * isShell is not assigned in the constructor, but as an object field it still starts null.
     */
    public Boolean isShell;
    public Date published;
    public Date created;
    public Date modified;
    public String publicationId;
    public String url;
    public Map<String, LinkDescriptor> links;
    public String edgeAuthToken;

    public Long edgeAuthTokenTimestamp;
    public Long edgeAuthTokenExpiration;
    public Long edgeAuthTokenDuration;

    public String edgeAuthTokenScope;

    /**
     * isSideloaded is a primitive boolean, so unlike the Boolean flags it can never be null.
     */
    public boolean isSideloaded = false;

    public EntityDescriptor() {
        selfHref = null;
        entityId = null;
        name = null;
        version = null;
        published = null;
        created = null;
        modified = null;
        publicationId = null;
        url = null;
        links = null;
        edgeAuthToken = null;
        edgeAuthTokenTimestamp = null;
        edgeAuthTokenExpiration = null;
        edgeAuthTokenDuration = null;
        edgeAuthTokenScope = null;
        isSideloaded = false;
    }
}
