package com.bosch.kitchenexperience.droid.articlemodel;

/**
 * A start overlay action starts playing the overlay content.
 */
public final class StartOverlayAction extends OverlayAction {
    public boolean stopAtEnd;

    public StartOverlayAction() {
        // Playback does not stop at the end unless set.
        stopAtEnd = false;
    }
}
