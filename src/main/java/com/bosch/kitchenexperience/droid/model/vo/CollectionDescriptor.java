/*
 * Describes a collection of content: search flag and keyword, open-to target, download, issue,
 * size and navigation options, reading position, its elements, layout and card templates, a
 * restricted-collection map and a content visibility response. isSearch starts false and every
 * other field starts null. isFilterable only checks whether a visibility response has been
 * attached.
 */
package com.bosch.kitchenexperience.droid.model.vo;

import com.bosch.kitchenexperience.droid.entitlement.ContentVisibilityResponse;

import java.util.HashMap;
import java.util.List;

public class CollectionDescriptor extends ContentDescriptor {
    public Boolean isSearch;
    public String searchKeyword;
    public String openTo;
    public Boolean allowDownload;
    public Boolean isIssue;
    public Integer maxSize;
    public Boolean horizontalNavigation;
    public String readingPosition;
    public ElementsDescriptor elements;
    public LayoutDescriptor layout;
    public List<CardTemplateDescriptor> cardTemplates;
    public HashMap<String, String> restrictedCollectionMap;
    public ContentVisibilityResponse contentVisibilityResponse;

    public CollectionDescriptor() {
        isSearch = false;
        searchKeyword = null;
        openTo = null;
        allowDownload = null;
        isIssue = null;
        maxSize = null;
        horizontalNavigation = null;
        readingPosition = null;
        elements = null;
        layout = null;
        cardTemplates = null;
        restrictedCollectionMap = null;
        contentVisibilityResponse = null;
    }

    /**
     * @return true if a content visibility response was found, so collection/card
     *         filtering is possible
     */
    public boolean isFilterable() {
        return contentVisibilityResponse != null;
    }
}
