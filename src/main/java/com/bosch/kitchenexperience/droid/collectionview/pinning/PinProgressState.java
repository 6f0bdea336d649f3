/*
 * Enumerates four pin progress states: none, paused, active and complete.
 */
package com.bosch.kitchenexperience.droid.collectionview.pinning;

public enum PinProgressState {
    NONE,
    DOWNLOAD_PAUSED,
    DOWNLOAD_ACTIVE,
    DOWNLOAD_COMPLETE
}
