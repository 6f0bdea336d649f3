/*
 * Holds a panorama overlay's view limits, starting rotation and field-of-view range, plus its
 * array of images.
 */
package com.bosch.kitchenexperience.droid.articlemodel;

public class PanoramaOverlay extends Overlay {

    public float upLimit;
    public float downLimit;
    public float leftLimit;
    public float rightLimit;
    public float rotX;
    public float rotY;
    public float initialFieldOfView;
    public float minFieldOfView;
    public float maxFieldOfView;
    public boolean useRectilinearFieldOfView;
    public Asset[] assets;

    public PanoramaOverlay(String id) {
        super(id);

        upLimit = 0;
        downLimit = 0;
        leftLimit = 0;
        rightLimit = 0;
        rotX = 0;
        rotY = 0;

        // The field of view starts at 55, inside the default range of 0 to 100.
        initialFieldOfView = 55;
        minFieldOfView = 0;
        maxFieldOfView = 100;
        useRectilinearFieldOfView = false;

        // The array has six slots, and each stays null until assigned.
        assets = new Asset[6];
    }
}
