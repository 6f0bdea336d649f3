/*
 * Holds a video overlay's location and playback options; by default it plays in place, shows no
 * controls, does not autostart, hides when finished and allows pausing.
 */
package com.bosch.kitchenexperience.droid.articlemodel;

import android.net.Uri;

public class VideoOverlay extends Overlay {
    public Uri uri;
    public String source;
    public boolean playInContext;

    public boolean showControlsByDefault;
    public boolean autoStart;
    public int autoStartDelay; // ms
    public boolean hideWhenFinishedPlaying;
    public boolean allowPause;

    public VideoOverlay(String id) {
        super(id);

        playInContext = true;
        showControlsByDefault = false;
        autoStart = false;
        autoStartDelay = 0;
        hideWhenFinishedPlaying = true;
        allowPause = true;
    }

}
