package com.bosch.kitchenexperience.droid.articlemodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay {
    public Uri uri;
    // src specified by article, as opposed to uri, rewritten by resolver
    public String source;
    public boolean autoStart;
    /**
     * Delay before auto start, only meaningful when autoStart is true.
     */
    public int autoStartDelay; // ms
    /**
     * Not set here, so both asset lists stay null until filled by whoever builds the overlay.
     */
    public List<Asset> playAssets;
    public List<Asset> pauseAssets;
    public boolean continuePlayingInBackground;

    public AudioOverlay(String id) {
        super(id);

        autoStart = false;
        autoStartDelay = 0;

        continuePlayingInBackground = false;
    }
}
