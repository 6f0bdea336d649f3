/*
 * Connects Glide's model loader registry to DpsContentElementFetcher: the factory builds a loader,
 * and the loader returns a fresh fetcher for each DpsGlideUrl request.
 */
package com.bosch.kitchenexperience.droid.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public class DpsContentElementLoader implements ModelLoader<DpsGlideUrl, InputStream> {
    /**
     * Width and height are ignored; the fetcher chooses between a pinned file and a download from
     * the URL alone.
     */
    @Override public DataFetcher<InputStream> getResourceFetcher(DpsGlideUrl model, int width, int height) {
        return new DpsContentElementFetcher(model);
    }

    /**
     * The default factory for {@link DpsContentElementLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<DpsGlideUrl, InputStream> {

      /**
       * {@inheritDoc}
       */
      @Override
      public ModelLoader<DpsGlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
        return new DpsContentElementLoader();
      }

      /**
       * Nothing to release, since the loaders this factory builds hold no state.
       */
      @Override
      public void teardown() {
        // Do nothing.
      }
    }
}
