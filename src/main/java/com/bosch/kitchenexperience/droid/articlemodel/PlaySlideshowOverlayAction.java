/*
 * Slideshow action settings: by default it steps every 2000 ms, runs forward, does not stop at the
 * end, does not toggle and has no transition time.
 */
package com.bosch.kitchenexperience.droid.articlemodel;

/**
 * A play slideshow overlay action plays a slideshow.
 */
public final class PlaySlideshowOverlayAction extends OverlayAction {
    public boolean stopAtEnd;
    public int delayInMs;
    public boolean reverseDirection;
    public boolean toggle;
    public int stateTransitionDurationInMs;

    public PlaySlideshowOverlayAction() {
        stopAtEnd = false;
        delayInMs = 2000;
        reverseDirection = false;
        toggle = false;
        stateTransitionDurationInMs = 0;
    }
}
