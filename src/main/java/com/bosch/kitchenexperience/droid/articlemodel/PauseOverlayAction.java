package com.bosch.kitchenexperience.droid.articlemodel;

/**
 * A pause overlay action pauses the overlay content.
 */
public final class PauseOverlayAction extends OverlayAction {
}
