/*
 * Enumerates the scaling modes an image overlay can use, each tied to its lowercase attribute
 * text.
 */
package com.bosch.kitchenexperience.droid.articlemodel;

public enum ScalingBehavior {
    ISOMORPHIC("isomorphic"),
    ANISOMORPHIC("anisomorphic"),
    NONE("none");

    private String _name;

    ScalingBehavior(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * Matching is exact and case-sensitive, so "none" gives NONE, while "None" or null throws
     * IllegalArgumentException.
     */
    public static ScalingBehavior fromString(CharSequence value) {
        if(value != null) {
            for(ScalingBehavior type : ScalingBehavior.values()) {
                if(type.toString().contentEquals(value))
                    return type;
            }
        }

        throw new IllegalArgumentException("Unknown scaling behavior");
    }
}
