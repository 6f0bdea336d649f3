/*
 * Abstract base for displayable content that adds title, short title, abstracts, keywords, product
 * ids, department and category, authorship, advertising fields, a social share URL, a sort value
 * and an availability date to EntityDescriptor's identity fields. Every field is an object type
 * set to null, so a missing value is always null rather than a default.
 */
package com.bosch.kitchenexperience.droid.model.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ContentDescriptor extends EntityDescriptor {
    public String title;
    /**
     * This is optional. Use this to specify custom short-title for the entity
     * which content descriptor is representing
     */
    public String shortTitle;
    public String longAbstract;
    public String shortAbstract;
    /**
     * keywords is typed as ArrayList, so only an ArrayList or a subclass of it can be assigned,
     * unlike productIds, which accepts any List.
     */
    public ArrayList<String> keywords;
    public List<String> productIds;
    public String department;
    public String category;
    public String author;
    public String authorUrl;
    public Boolean isAd;
    public String adType;
    public String adCategory;
    public String advertiser;
    public String importance;
    public String socialShareUrl;
    public String sortValue;
    public Date availabilityDate;

    public ContentDescriptor() {
        title = null;
        shortTitle = null;
        longAbstract = null;
        shortAbstract = null;
        keywords = null;
        productIds = null;
        department = null;
        category = null;
        author = null;
        authorUrl = null;
        isAd = null;
        adType = null;
        adCategory = null;
        advertiser = null;
        importance = null;
        socialShareUrl = null;
        sortValue = null;
        availabilityDate = null;
    }
}
