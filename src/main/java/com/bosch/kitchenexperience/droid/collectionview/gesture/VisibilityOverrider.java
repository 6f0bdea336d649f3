/*
 * Declares a single query for whether an implementer acts as visible.
 */
package com.bosch.kitchenexperience.droid.collectionview.gesture;

public interface VisibilityOverrider
{
    public boolean actingVisible();
}
