/*
 * Maps orientation text to enum values; the text differs from the constant names, so "always"
 * means BOTH and "never" means NONE.
 */
package com.bosch.kitchenexperience.droid.articlemodel;

public enum SupportedOrientations {
    NONE("never"),
    BOTH("always"),
    LANDSCAPE_ONLY("landscape"),
    PORTRAIT_ONLY("portrait");

    private String _name;

    SupportedOrientations(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    public static SupportedOrientations fromString(final String value) {
        if (value != null) {
            for (SupportedOrientations type : SupportedOrientations.values()) {
                // Case is ignored, so "Landscape" gives LANDSCAPE_ONLY; null or an unlisted value
                // throws IllegalArgumentException.
                if (value.equalsIgnoreCase(type.toString())) {
                    return type;
                }
            }
        }

        throw new IllegalArgumentException("Unknown orientation");
    }
}
