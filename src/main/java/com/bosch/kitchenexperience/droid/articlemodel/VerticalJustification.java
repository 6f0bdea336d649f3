/*
 * Vertical counterpart of HorizontalJustification, mapping the text top, bottom and center to
 * constants and back.
 */
package com.bosch.kitchenexperience.droid.articlemodel;

public enum VerticalJustification {
    TOP("top"),
    BOTTOM("bottom"),
    CENTER("center");

    private String _name;

    VerticalJustification(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    public static VerticalJustification fromString(CharSequence value) {
        if(value != null) {
            for(VerticalJustification vj : VerticalJustification.values()) {
                // contentEquals needs an exact, case-sensitive match, so "Top", null or any other
                // text throws IllegalArgumentException.
                if(vj.toString().contentEquals(value))
                    return vj;
            }
        }

        throw new IllegalArgumentException("Unknown justification value");
    }
}
