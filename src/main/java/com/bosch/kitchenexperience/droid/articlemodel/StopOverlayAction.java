package com.bosch.kitchenexperience.droid.articlemodel;

/**
 * A stop overlay action stops the overlay content.
 */
public final class StopOverlayAction extends OverlayAction {
}
