package com.bosch.kitchenexperience.droid.articlemodel;

/**
 * A match overlay binding defines a match operation between a target's attribute and a given value: if the
 * two match, the attribute of the current overlay can be set to a given value.
 */
public class MatchOverlayBinding implements IOverlayBinding {
    /**
     * All fields are plain strings with no defaults; any of them may be null.
     */
    public String target;
    public String attributeToMatch;
    public String valueToMatch;
    public String attributeToSet;
    public String valueToSetIfMatch;
    public String valueToSetIfNoMatch;
}
