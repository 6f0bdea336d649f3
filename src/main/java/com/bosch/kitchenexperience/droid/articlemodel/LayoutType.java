/*
 * Enumerates vertical and horizontal layouts together with the text used to name them.
 */
package com.bosch.kitchenexperience.droid.articlemodel;

public enum LayoutType {
    VERTICAL("vertical"),
    HORIZONTAL("horizontal");

    private String _name;

    LayoutType(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    public static LayoutType fromString(final String value) {
        if(value != null) {
            for(LayoutType type : LayoutType.values()) {
                // Unlike the justification enums, matching ignores case, so "Vertical" gives
                // VERTICAL; null or unknown text throws IllegalArgumentException.
                if(value.equalsIgnoreCase(type.toString()))
                    return type;
            }
        }

        throw new IllegalArgumentException("Unknown layout");
    }
}
