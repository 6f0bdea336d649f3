/*
 * Three access levels for content, with a parser that matches the delivery service's strings
 * against name(), ignoring case.
 */
package com.bosch.kitchenexperience.droid.model.enums;

/**
 * Who may open a piece of content: anyone, a metered number of readers, or entitled readers only.
 * The database stores name().
 */
public enum AccessState {
    FREE,
    METERED,
    PROTECTED;

    /**
     * Reads the delivery service's "free", "metered" or "protected", in any case. Anything else
     * gives null.
     */
    public static AccessState parse(String value) {
        // Null yields null; "Metered" yields METERED, because equalsIgnoreCase matches it to
        // "METERED".
        if (value != null) {
            for (AccessState state : values()) {
                if (state.name().equalsIgnoreCase(value)) {
                    return state;
                }
            }
        }
        return null;
    }
}
