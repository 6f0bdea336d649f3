/*
 * Holds an image-sequence overlay's frame assets, how the viewer may step through them by swipe or
 * tap, and autoplay timing, with defaults set in the constructor.
 */
package com.bosch.kitchenexperience.droid.articlemodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay {
    // model
    public List<Asset> assets;
    public boolean circularViewEnabled;
    public boolean swipeEnabled;
    public boolean tapEnabled;

    public float framesPerSecond;
    public boolean autoStart;
    public int autoStartDelay;
    public int loopCount; // 0 means loop forever
    public boolean autoPlayStopAtLast;
    public boolean reverseImageOrder;

    public ImageSequenceOverlay(String id) {
        super(id);

        circularViewEnabled = true;
        swipeEnabled = true;
        tapEnabled = true;

        // At the default of 16 frames per second, each frame shows for 62.5 ms.
        framesPerSecond = 16.0f;
        autoStart = false;
        autoStartDelay = 0;

        loopCount = 0;
        autoPlayStopAtLast = false;

        reverseImageOrder = false;
    }

}
