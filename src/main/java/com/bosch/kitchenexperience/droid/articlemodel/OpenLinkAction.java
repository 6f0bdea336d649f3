/*
 * Overlay action holding the link to open, whether to ask for confirmation first, and whether to
 * open it inside the app.
 */
package com.bosch.kitchenexperience.droid.articlemodel;

import android.net.Uri;

/**
 * An click to action command that opens a given link.
 */
public final class OpenLinkAction extends OverlayAction {
    public Uri uri;
    public boolean requestConfirmation;
    public boolean openInApp;

    public OpenLinkAction(final Uri uri, final boolean requestConfirmation, final boolean openInApp) {
        this.uri = null;
        this.requestConfirmation = false;
        this.openInApp = false;

        // These assignments replace the defaults set just above, so each field ends up with the
        // value passed in.
        this.uri = uri;
        this.requestConfirmation = requestConfirmation;
        this.openInApp = openInApp;
    }
}
