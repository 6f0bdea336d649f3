/*
 * Maps each entity kind to two spellings, a model type name and a delivery token, and converts in
 * both directions. parse(Entity) picks the constant by runtime class, and parse(String) accepts
 * any of the three spellings. Because values() runs in declaration order, the first matching
 * constant wins when a spelling is shared.
 */
package com.bosch.kitchenexperience.droid.model.enums;

import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Banner;
import com.bosch.kitchenexperience.droid.model.CardTemplate;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.Layout;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.SharedResource;

/**
 * The kinds of entity. The database stores name(); toString() is the model type name that also
 * prefixes typed ids ("Article::::href"); toEdsIdString() is the delivery service's token, which
 * callers lower-case for hrefs and "urn:{publication}:{type}:{name}" ids.
 */
public enum EntityType {
    ARTICLE("Article", "article"),
    BANNER("Banner", "banner"),
    DYNAMIC_BANNER("DynamicBanner", "dynamicBanner"),
    /**
     * VIEW and FILTERED_COLLECTION share the token "collection"; VIEW is declared first, so
     * parse("collection") returns VIEW.
     */
    VIEW("Collection", "collection"),
    FILTERED_COLLECTION("FilteredCollection", "collection"),
    PUBLICATION("Publication", "publication"),
    SHARED_RESOURCE("SharedResource", "sharedResource"),
    LAYOUT("Layout", "layout"),
    CARD_TEMPLATE("CardTemplate", "cardTemplate");

    private final String _typeName;
    private final String _edsIdString;

    EntityType(String typeName, String edsIdString) {
        _typeName = typeName;
        _edsIdString = edsIdString;
    }

    /**
     * Not unique across constants, so a token alone cannot be read back to FILTERED_COLLECTION.
     */
    public String toEdsIdString() {
        return _edsIdString;
    }

    @Override
    public String toString() {
        // parse(String) also matches against this name, so changing a type name changes which
        // strings parse.
        return _typeName;
    }

    /**
     * The type of the given entity; a FilteredCollection is FILTERED_COLLECTION, any other
     * Collection VIEW.
     */
    public static EntityType parse(Entity<?> entity) {
        // Tested before Collection, so an entity that passes both instanceof tests is
        // FILTERED_COLLECTION; a null entity passes none and gives null.
        if (entity instanceof FilteredCollection) {
            return FILTERED_COLLECTION;
        } else if (entity instanceof Collection) {
            return VIEW;
        } else if (entity instanceof Article) {
            return ARTICLE;
        } else if (entity instanceof Banner) {
            return BANNER;
        } else if (entity instanceof DynamicBanner) {
            return DYNAMIC_BANNER;
        } else if (entity instanceof Publication) {
            return PUBLICATION;
        } else if (entity instanceof SharedResource) {
            return SHARED_RESOURCE;
        } else if (entity instanceof Layout) {
            return LAYOUT;
        } else if (entity instanceof CardTemplate) {
            return CARD_TEMPLATE;
        }
        return null;
    }

    /**
     * Reads a type in any case, as a name() ("DYNAMIC_BANNER"), a model type name
     * ("FilteredCollection"), a delivery token ("dynamicBanner", "collection") or "view". Gives
     * null for anything else.
     */
    public static EntityType parse(String value) {
        if (value == null) {
            return null;
        }
        if ("view".equalsIgnoreCase(value)) {
            return VIEW;
        }
        // Each constant is tried against all three spellings before the next one. "article"
        // matches ARTICLE by name(), "SHAREDRESOURCE" matches SHARED_RESOURCE by type name, and
        // "Collection" matches VIEW by type name before FILTERED_COLLECTION is reached.
        for (EntityType type : values()) {
            if (type.name().equalsIgnoreCase(value) || type._typeName.equalsIgnoreCase(value)
                    || type._edsIdString.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
