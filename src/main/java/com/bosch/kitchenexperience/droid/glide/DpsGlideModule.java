/*
 * Configures Glide at startup with the default decode format and a disk cache in the app's cache
 * directory. It also routes plain GlideUrl models through DpsOkHttpUrlLoader and DpsGlideUrl
 * models through DpsContentElementLoader.
 */
package com.bosch.kitchenexperience.droid.glide;

import android.content.Context;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.File;
import java.io.InputStream;

public class DpsGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Use default decode format.
        builder.setDecodeFormat(DecodeFormat.DEFAULT);

        // Set custom disk cache.
        builder.setDiskCache(
            new DiskCache.Factory() {
                @Override
                public DiskCache build() {
                    File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
                    // getExternalCacheDir returns null when shared storage is unavailable, so the
                    // internal cache directory is used instead.
                    if (cacheDir == null) {
                        cacheDir = MainApplication.getAppContext().getCacheDir();
                    }
                    File cacheLocation = new File(cacheDir, "DpsDiskCache");
                    cacheLocation.mkdirs();
                    // The size limit is 1024 * 1024 * 250 = 262,144,000 bytes, which is 250 MiB.
                    return DpsDiskLruCacheWrapper.get(cacheLocation, 1024 * 1024 * 250);
                }
            }
        );
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(GlideUrl.class, InputStream.class, new DpsOkHttpUrlLoader.Factory());
        // DpsGlideUrl models are routed to DpsContentElementLoader, whose fetcher looks in pinned
        // storage before it downloads.
        glide.register(DpsGlideUrl.class, InputStream.class, new DpsContentElementLoader.Factory());
    }
}
