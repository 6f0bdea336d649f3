/*
 * Layout settings for a collection: layout type, cells per line, cell aspect ratio, lateral and
 * top margin and gutter strings, background colour, background-image flag, islands and card
 * templates. Every field starts null, so null means the setting was not provided.
 */
package com.bosch.kitchenexperience.droid.model.vo;

import java.util.List;

public class LayoutDescriptor extends EntityDescriptor {
    public String layoutType;
    public Integer cellsPerLine;
    public Float cellAspectRatio;
    public String lateralMargin;
    public String topMargin;
    public String gutter;
    public Integer backgroundColor;
    public Boolean useBackgroundImage;
    public List<IslandDescriptor> islands;
    public List<CardTemplateDescriptor> cardTemplates;

    public LayoutDescriptor() {
        layoutType = null;
        cellsPerLine = null;
        cellAspectRatio = null;
        lateralMargin = null;
        topMargin = null;
        gutter = null;
        backgroundColor = null;
        useBackgroundImage = null;
        islands = null;
        cardTemplates = null;
    }
}
