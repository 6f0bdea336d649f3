/*
 * Holds article metadata as public fields on top of the dynamic-content and content descriptor
 * chain: browse and home visibility, access state, paging and tile layout, format version, assets,
 * overlays, dimensions, parse state and article text. Every field is an object type that starts
 * null except isParsed, so a null flag means the value was never supplied rather than false.
 */
package com.bosch.kitchenexperience.droid.model.vo;

import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.LayoutType;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.articlemodel.parser.ContentStackAsset;
import com.bosch.kitchenexperience.droid.model.Tile;
import com.bosch.kitchenexperience.droid.model.enums.Orientation;
import com.bosch.kitchenexperience.droid.utils.Version;

import java.util.List;

public class ArticleDescriptor extends DynamicContentDescriptor {
    public Boolean hideFromBrowsePage;
    public String accessState;
    public Boolean includeInHome;

    public Boolean isFitToScreen;
    public Integer pages;
    public List<Tile> tiles;
    public LayoutType layoutPolicy;
    public Boolean isSmoothscrolling;

    public Version formatVersion;
    public List<ContentStackAsset> assets;
    public List<Overlay> overlays;
    public Dimension dimensions;

    public Boolean isParsed;
    public String articleText;
    public Orientation orientation;
    public Boolean isLegacyFolioFormat;
    public Boolean isMigrated;
    public Boolean isServedFromPhoneGap;

    public ArticleDescriptor() {
        hideFromBrowsePage = null;
        accessState = null;
        includeInHome = null;

        isFitToScreen = null;
        pages = null;
        tiles = null;
        layoutPolicy = null;
        isSmoothscrolling = null;

        formatVersion = null;
        assets = null;
        overlays = null;
        dimensions = null;

        // isParsed is the only field given a definite value, false, so it can be unboxed right
        // after construction without a null check.
        isParsed = false;
        articleText = null;
        orientation = null;

        isLegacyFolioFormat = null;
        isMigrated = null;
        isServedFromPhoneGap = null;
    }
}
