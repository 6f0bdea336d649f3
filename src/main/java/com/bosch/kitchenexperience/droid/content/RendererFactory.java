/*
 * Creates renderers by asset type. Every PDF renderer shares one prioritized scheduler and every
 * raster renderer shares another, and both schedulers run on the same BackgroundExecutor. PDF
 * renderers also get the PDF manager, thread and file helpers and the asset's declared size;
 * raster renderers get only the bitmap factory.
 */
package com.bosch.kitchenexperience.droid.content;

import android.graphics.Rect;

import com.bosch.kitchenexperience.droid.articlemodel.Asset;
import com.bosch.kitchenexperience.droid.articlemodel.PdfAsset;
import com.bosch.kitchenexperience.droid.articlemodel.RasterAsset;
import com.bosch.kitchenexperience.droid.image.BitmapFactory;
import com.bosch.kitchenexperience.droid.pdf.PdfLibrary;
import com.bosch.kitchenexperience.droid.pdf.PdfManager;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.PrioritizedTaskScheduler;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.ListenableFutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for creating renderers.
 * 
 */
@Singleton
public class RendererFactory {
	private final BackgroundExecutor _executor;
	private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _pdfScheduler;
	private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _rasterScheduler;

	@Inject PdfManager _pdfManager;
	@Inject BitmapFactory _bitmapFactory;
	@Inject ThreadUtils _threadUtils;
	@Inject FileUtils _fileUtils;

	@Inject
	public RendererFactory(BackgroundExecutor executor) {
		_executor = executor;
		// PDF and raster work get separate schedulers over the one executor, so each kind of
		// renderer queues with its own kind.
		_pdfScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
		_rasterScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
	}

	public AbstractRenderer rendererForAsset(Asset asset) {
		AbstractRenderer renderer;
		if (asset instanceof PdfAsset) {
			// Not fitToMax and no fitToMaxRect for a whole page PdfAssetRenderer.
			renderer = new PdfAssetRenderer((PdfAsset)asset, _pdfScheduler,  _pdfManager, false, null, _threadUtils, _bitmapFactory, _fileUtils);
			// Only PDF renderers get the declared content size from the asset.
			renderer.setContentDeclaredSize(asset.size);
		} else if (asset instanceof RasterAsset) {
			renderer = new RasterAssetRenderer((RasterAsset)asset, _rasterScheduler, _bitmapFactory);
		} else {
			// Any other asset type is rejected here; a null asset also reaches this branch and
			// fails with a NullPointerException on getClass().
			throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
		}
		return renderer;
	}

	// Fit to max image size for the sub page region PdfAssetRenderer.
	public AbstractRenderer rendererForPdfAsset(PdfAsset pdfAsset, boolean fitToMax, Rect fitToMaxRect) {
		// Same dependencies as the whole-page case, but the caller chooses fitToMax and the
		// bounding rectangle.
		AbstractRenderer renderer = new PdfAssetRenderer(pdfAsset, _pdfScheduler, _pdfManager, fitToMax, fitToMaxRect, _threadUtils, _bitmapFactory, _fileUtils);
		renderer.setContentDeclaredSize(pdfAsset.size);
		return renderer;
	}

	public void logResourceInformation() {
		// Log resource information.
		PdfLibrary pdfLib = _pdfManager.getPdfLibrary();
		pdfLib.logResourceInformation();
	}
}
