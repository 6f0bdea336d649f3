/*
 * Maps the horizontal justification text left, right and center to enum constants, and toString
 * maps back.
 */
package com.bosch.kitchenexperience.droid.articlemodel;

public enum HorizontalJustification {
    LEFT("left"),
    RIGHT("right"),
    CENTER("center");

    private String _name;

    HorizontalJustification(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    public static HorizontalJustification fromString(CharSequence value) {
        if(value != null) {
            for(HorizontalJustification hj : HorizontalJustification.values()) {
                // contentEquals needs an exact, case-sensitive match, so "Left", null or any
                // unlisted text throws IllegalArgumentException.
                if(hj.toString().contentEquals(value))
                    return hj;
            }
        }

        throw new IllegalArgumentException("Unknown justification value");
    }
}
