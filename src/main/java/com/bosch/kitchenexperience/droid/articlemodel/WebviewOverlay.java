/*
 * Holds a web view overlay's content uri and display flags. By default user interaction is on,
 * every other boolean flag is off, and the autostart delay is zero, so a new instance neither
 * autostarts nor scales its content to fit.
 */
package com.bosch.kitchenexperience.droid.articlemodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay {
    public Uri uri;
    public boolean hasSoftBottom;
    public boolean autoStart;
    public int autoStartDelay; // in milli seconds
    public boolean useTransparentBackground;
    public boolean userInteractionEnabled;
    public boolean scaleContentToFit;
    public boolean isTrustedContent;

    public WebviewOverlay(String id) {
        super(id);

        this.hasSoftBottom = false;
        this.autoStart = false;
        this.autoStartDelay = 0;
        this.useTransparentBackground = false;
        this.userInteractionEnabled = true;
        this.scaleContentToFit = false;
        this.isTrustedContent = false;
    }
}
