package com.bosch.kitchenexperience.droid.articlemodel;

/**
 * A reset overlay action resets the overlay to its initial state.
 */
public final class ResetOverlayAction extends OverlayAction {
}
