/*
 * Lifecycle states of a download task; toString returns a capitalised display text, used in log
 * messages, rather than the constant name.
 */
package com.bosch.kitchenexperience.droid.downloadmanager;

public enum DpsDownloadTaskStatus {
    UNKNOWN("Unknown"),
    DOWNLOADING("Downloading"),
    PAUSED("Paused"),
    SUCCEEDED("Succeeded"),
    FAILED("Failed"),
    CANCELLED("Cancelled")
    ;

    private final String _text;

    private DpsDownloadTaskStatus(String text) {
        this._text = text;
    }

    @Override
    public String toString() {
        return _text;
    }
}
