/*
 * Links GlideUrl models to DpsOkHttpFetcher. The Factory is what is registered with Glide and
 * builds the loader, and the loader makes a new fetcher for every request.
 */
package com.bosch.kitchenexperience.droid.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

/**
 * Loads plain GlideUrls over HTTP through {@link DpsOkHttpFetcher}.
 */
public class DpsOkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {
    /**
     * Width and height are ignored; the URL names the size.
     */
    @Override public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        // A fresh fetcher per request, because each one holds that request's call, response and
        // stream.
        return new DpsOkHttpFetcher(model);
    }

    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            // The loader holds no state, so teardown has nothing to release.
            return new DpsOkHttpUrlLoader();
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
