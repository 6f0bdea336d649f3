package com.bosch.kitchenexperience.droid.articlemodel;

/**
 * A target overlay action describes an action that can be executed in the context of an overlay and a
 * given overlay target.
 */
public abstract class OverlayAction extends BaseOverlayAction {
    /**
     * Id of the overlay the action applies to.
     */
    public String target;
}
