package com.bosch.kitchenexperience.droid.pdf;

import android.graphics.Bitmap;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.MuPDFCore;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.image.BitmapPool;
import com.bosch.kitchenexperience.droid.image.RefCountedBitmap;

/**
 * Wraps one MuPDFCore instance; page links are read once when the document is opened, and pages
 * are drawn synchronously into bitmaps from the pool.
 */
public class MuPdfDocument extends PdfDocument
{
	private MuPDFCore               _muPdfCore = null;
	private int                         _numPages = 0;
	private LinkInfo[][]                _linkInfos = (LinkInfo[][]) null;
	private final BitmapPool            _bitmapPool;


	/**
	 * Constructor
	 *
	 * Opens the PDF document and reads the links of all pages.
	 * @param pdfLib
	 * @param bitmapPool
	 * @param filePath
	 */
	public MuPdfDocument(MuPdfLibrary pdfLib, BitmapPool bitmapPool, String filePath)
	{
		super(pdfLib, filePath);
		_bitmapPool = bitmapPool;

		try {
			_muPdfCore = new MuPDFCore(null, filePath);
			_numPages = _muPdfCore.countPages();
			// Links for every page are read up front, so getPageLinks never reaches the native
			// core after this and keeps working after close.
			_linkInfos = new LinkInfo[_numPages][];
			for (int i = 0; i < _numPages; ++i) {
				_linkInfos[i] = _muPdfCore.getPageLinks(i);
			}
			_opened = true;
		}
		catch (Exception e)  {
			_opened = false;
		} 
	
		// A file that opens but has zero pages counts as opened, yet it is logged as invalid.
		if (!_opened || _numPages == 0) {
			DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath);
		}
	}


	/**
	 * Closes the document and frees the native resources on the worker thread.
	 */
	@Override
	public synchronized void close()
	{
		super.close();
		// Native teardown is queued on the worker thread, so it runs in order behind any runnables
		// already posted there.
		_pdfLibrary.postToWorkerThread(new Runnable() {
			@Override
			public void run() {
				closeInternal();
			}
		});
	}


	/**
	 * Asynchronous rendering is not supported; this method does nothing.
	 *
	 * @param request [in] PageBitmapRequest containing PDF page parameters
	 */
	@Override
	public void getPageBitmapAsync(final PdfPageBitmapRequest request)
	{
	}


	/**
	 * Synchronously requests a bitmap/cropBox of the requested page.
	 * Safe to call from a background thread.
	 * 
	 * @param request   [in] PdfPageBitmapRequest containing PDF page parameters
	 * 
	 * @return the RefCountedBitmap containing the rendered bitmap, or null if error.
	 */
	@Override
	public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request)
	{
		RefCountedBitmap retPdf;

		if (!_opened) {
			retPdf = null;
		}
		else if (!_renderPending.compareAndSet(false, true)) {
			throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
		}
		else {
			// This makes the document the library's current PDF and adds a reference before
			// rendering, which keeps it alive during the draw.
			_pdfLibrary.onGetPageBitmap(this);

			// The bitmap covers only srcRect, not the whole page.
			Dimension reqBitmapSize = new Dimension(request.srcRect.width(), request.srcRect.height());

			try {
				retPdf = _bitmapPool.getBitmap(reqBitmapSize, Bitmap.Config.ARGB_8888, false);
				if (retPdf != null) {
					// Full page size at the requested zoom, e.g. a 600x800 page at zoom 1.5
					// becomes 900x1200; srcRect picks the window within that.
					int pageW = (int)Math.round(request.declaredSize.width * request.zoomLevel);
					int pageH = (int)Math.round(request.declaredSize.height * request.zoomLevel);
					_muPdfCore.drawPage(retPdf.getBitmap(), request.pageNum, pageW, pageH, request.srcRect.left, request.srcRect.top,
							request.srcRect.width(), request.srcRect.height(), request.isOverlay);

					// Thread.interrupted also clears the interrupt flag, so a caller that needs it
					// has to check the null result.
					if (Thread.interrupted()) {
						// Rendering was interrupted; discard the bitmap and return null.
						retPdf.release();
						retPdf = null;
					}
				}
			}
			catch (OutOfMemoryError e) {
				throw e;
			}
			finally {
				// Runs on every path, including the rethrown OutOfMemoryError, so the document can
				// accept a new render.
				_renderPending.set(false);
			}
		}

		return retPdf;
	}


	/**
	 * This method is thread safe but is not guaranteed to cancel an in-progress GetPageBitmap operation.
	 */
	@Override
	public void cancelGetPageBitmap()
	{
		_renderPending.set(false);
	}


	@Override
	public LinkInfo[] getPageLinks(int pageNum)
	{
		// Throws ArrayIndexOutOfBoundsException for a page outside 0..pageCount-1, and
		// NullPointerException if opening failed before the array was created.
		return _linkInfos[pageNum];
	}


	/**
	 * Frees resources asynchronously, called from a worker thread.
	 */
	private void closeInternal()
	{
		// The null check makes a second close a no-op.
		if (_muPdfCore != null) {
			_muPdfCore.onDestroy();
			_muPdfCore = null;
		}
	}
}
