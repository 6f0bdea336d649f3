/*
 * Builds StorageLocation objects for this package and turns a failed setup of a folder-backed
 * location into a null result.
 */
package com.bosch.kitchenexperience.droid.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

// Creates StorageLocation objects.
@Singleton
public class StorageLocationFactory {

    @Inject
    public StorageLocationFactory() {}

    StorageLocation createStorageLocation(File base) {
        StorageLocation loc = null;
        try {
            // Only IOException is caught, so a null base still throws NullPointerException out of
            // this method.
            loc = new StorageLocation(base);
        } catch (IOException e) {
            // location could not be set up: null is returned
        }
        return loc;
    }

    StorageLocation createStorageLocation(String volumeId, long totalBytes) {
        return new StorageLocation(volumeId, totalBytes);
    }
}
