/*
 * Two screen orientations, declared without fields or methods of their own.
 */
package com.bosch.kitchenexperience.droid.model.enums;

/**
 * Screen orientation. toString() is name(), which callers compare ignoring case with "landscape"
 * and "portrait".
 */
public enum Orientation {
    LANDSCAPE,
    PORTRAIT
}
