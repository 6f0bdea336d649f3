package com.bosch.kitchenexperience.droid.articlemodel;

/**
 * A sleep overlay action pauses/sleeps for a set time span.
 */
public final class SleepOverlayAction extends OverlayAction {
    public int timeInMs;

    public SleepOverlayAction() {
        // Zero means no wait.
        timeInMs = 0;
    }
}
