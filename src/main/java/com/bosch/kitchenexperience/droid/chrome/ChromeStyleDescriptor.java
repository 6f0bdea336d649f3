/*
 * Holds one style's optional settings as nullable fields, so a null field means the setting is
 * absent. The views and toast in this package check each field for null and, when it is null, keep
 * their own default for that setting.
 */
package com.bosch.kitchenexperience.droid.chrome;

public class ChromeStyleDescriptor {
    public Integer fontColor;
    public String fontFace;
    public Integer fontSize;

    public Integer fontColorHighlighted;
    public String fontFaceHighlighted;
    public Float fontOpacityHighlighted;

    public Integer barStyle;
    public Integer primaryColor;
    public Integer secondaryColor;
    public Integer selectionColor;

    public Integer backgroundColor;

    public Integer hyperlinkFontColor;
    public String hyperlinkFontFace;

    public Float primaryOpacity;
    public Float secondaryOpacity;
    public Float backgroundOpacity;
    public Float selectionOpacity;
    public Float fontOpacity;
    public Float hyperlinkFontOpacity;

    public boolean isResolved = false;
}
