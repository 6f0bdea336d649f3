/*
 * A Glide cache key made of an id string and a signature key. The fetcher builds one from a URL
 * cache key and an empty signature to derive the file name of pinned content. Both parts must be
 * non-null, since equals, hashCode and updateDiskCacheKey call them directly.
 */
package com.bosch.kitchenexperience.droid.glide;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class DpsOriginalKey implements Key {
    private final String id;
    private final Key signature;

    public DpsOriginalKey(String id, Key signature) {
        this.id = id;
        this.signature = signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DpsOriginalKey that = (DpsOriginalKey) o;

        if (!id.equals(that.id)) return false;
        if (!signature.equals(that.signature)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + signature.hashCode();
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
        // The id's UTF-8 bytes go in first and the signature then adds its own, so the same id
        // with a different signature gives a different digest.
        messageDigest.update(id.getBytes("UTF-8"));
        signature.updateDiskCacheKey(messageDigest);
    }

}
