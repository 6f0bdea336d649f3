/*
 * Renders a raster asset by decoding its image file through the injected BitmapFactory; task
 * scheduling comes from AbstractRenderer, using the scheduler passed in.
 */
package com.bosch.kitchenexperience.droid.content;

import com.bosch.kitchenexperience.droid.articlemodel.RasterAsset;
import com.bosch.kitchenexperience.droid.image.BitmapFactory;
import com.bosch.kitchenexperience.droid.image.RefCountedBitmap;
import com.bosch.kitchenexperience.droid.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFutureTask;

/**
 * Renderer for a raster asset.
 * 
 */
public class RasterAssetRenderer extends AbstractRenderer {
	private final RasterAsset _asset;
	private final BitmapFactory _bitmapFactory;

	public RasterAssetRenderer(RasterAsset asset, PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> scheduler, BitmapFactory bitmapFactory) {
		super(scheduler);
		_asset = asset;
		_bitmapFactory = bitmapFactory;
	}

	@Override public RefCountedBitmap render() {
		// Only the path part of the asset URI is passed to the decoder, and the result is a
		// reference-counted bitmap.
		return _bitmapFactory.decodeFile(_asset.uri.getPath());
	}

	@Override public String toString() {
		// Adds the asset URI so log lines can tell renderers apart.
		return getClass().getSimpleName() + ", uri:" + _asset.uri;
	}
}
