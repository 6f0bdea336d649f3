package com.bosch.kitchenexperience.droid.articlemodel;

/**
 * A next state overlay action jumps to the next or previous state.
 */
public final class NextStateOverlayAction extends OverlayAction {
    public boolean stopAtEnd;
    public boolean isForwardDirection;

    /**
     * stopAtEnd starts false, so stepping past the last state is not blocked by default.
     */
    public NextStateOverlayAction(final boolean isForwardDirection) {
        this.stopAtEnd = false;
        this.isForwardDirection = isForwardDirection;
    }
}
