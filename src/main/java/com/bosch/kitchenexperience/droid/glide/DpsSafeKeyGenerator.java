/*
 * Turns a Glide Key into a hex SHA-256 string by having the key write its own disk-cache bytes
 * into a MessageDigest, so a name computed here matches a file in Glide's cache. The class holds
 * no state, and each call creates its own digest.
 */
package com.bosch.kitchenexperience.droid.glide;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes file names from Glide keys the way Glide's disk cache does: the SHA-256 of the key's disk
 * cache bytes, in hex. Pinned images are stored under these names.
 */
@Singleton
public class DpsSafeKeyGenerator {

    @Inject
    public DpsSafeKeyGenerator() {
    }

    /**
     * Returns null if the key cannot be hashed.
     */
    public String getSafeKey(Key key) {
        try {
            // MessageDigest keeps state while it hashes, so each call on this shared singleton
            // gets its own instance.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            key.updateDiskCacheKey(messageDigest);
            return Util.sha256BytesToHex(messageDigest.digest());
        } catch (UnsupportedEncodingException e) {
            DpsLog.e(DpsLogCategory.PINNING, e, "Could not hash key %s", key);
        } catch (NoSuchAlgorithmException e) {
            DpsLog.e(DpsLogCategory.PINNING, e, "Could not hash key %s", key);
        }
        return null;
    }
}
