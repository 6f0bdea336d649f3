package com.bosch.kitchenexperience.droid.articlemodel;

/**
 * An overlay action describes an action that can be executed in the context of an overlay.
 */
public abstract class BaseOverlayAction {
    /**
     * Defaults to a single run of the action.
     */
    public int loopCount = 1;
}
