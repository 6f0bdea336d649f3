/*
 * Places a card of a named type at a top and left position; all three values start null.
 */
package com.bosch.kitchenexperience.droid.model.vo;

public class IslandDescriptor {
    public Integer top;
    public Integer left;
    public String cardType;

    public IslandDescriptor() {
        top = null;
        left = null;
        cardType = null;
    }
}
