package com.bosch.kitchenexperience.droid.articlemodel;

/**
 * A change state overlay action jumps to a given state.
 */
public final class ChangeStateOverlayAction extends OverlayAction {
    /**
     * Id of the state to jump to, matched against the target's state ids.
     */
    public String state;
}
