/*
 * Keeps one disk cache for the whole process in a static field. The two-argument get creates it
 * once, and the no-argument get lets other code reach that same instance later. Both methods are
 * synchronized on the class, so creating the cache and reading it cannot overlap.
 */
package com.bosch.kitchenexperience.droid.glide;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;

import java.io.File;

/**
 * Glide's disk cache, with the one instance Glide builds kept where pinning can read cached images
 * from it by key.
 */
public class DpsDiskLruCacheWrapper extends DiskLruCacheWrapper {
    /**
     * Static, so the instance lives as long as the process.
     */
    private static DpsDiskLruCacheWrapper _wrapper = null;

    protected DpsDiskLruCacheWrapper(File directory, int maxSize) {
        super(directory, maxSize);
    }

    /**
     * Returns the cache in directory, creating it on the first call; later calls return the first
     * cache whatever their arguments.
     */
    public static synchronized DiskCache get(File directory, int maxSize) {
        if (_wrapper == null) {
            _wrapper = new DpsDiskLruCacheWrapper(directory, maxSize);
        }
        return _wrapper;
    }

    /**
     * Returns null until Glide has built its disk cache.
     */
    public static synchronized DpsDiskLruCacheWrapper get() {
        return _wrapper;
    }
}
