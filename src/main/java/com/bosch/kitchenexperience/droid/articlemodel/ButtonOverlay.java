package com.bosch.kitchenexperience.droid.articlemodel;

/** A button overlay shows content assets for different states and allows using them to transition between states.
 *
 */
public class ButtonOverlay extends BindableOverlay {
    public Asset normalAsset;
    public Asset disabledAsset;
    public Asset selectedAsset;
    public Asset downAsset;

    public int stateTransitionDuration;

    public ButtonOverlay(String id) {
        super(id);

        // Default transition between states in milliseconds, same default as MultiStateOverlay.
        stateTransitionDuration = 500;
    }


}
