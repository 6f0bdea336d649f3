package com.bosch.kitchenexperience.droid.pdf;

import com.adobe.mupdf.LinkInfo;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;
import com.bosch.kitchenexperience.droid.image.RefCountedBitmap;

public class TetraPdfDocument extends PdfDocument
{
	/**
	 * The PageView is tied to this document and performs the asynchronous rendering.
	 */
	private final PageView _pageView = new PageView(this);


	/**
	 * Constructor
	 *
	 * @param pdfLib
	 * @param filePath
	 */
	public TetraPdfDocument(TetraPdfLibrary pdfLib, String filePath)
	{
		super(pdfLib, filePath);
	}


	@Override
	public synchronized void close()
	{
		super.close();
		_pageView.closeDocument();
	}



	public void postToWorkerThread(Runnable runnableObj)
	{
		if (_pdfLibrary == null) throw new IllegalStateException("_pdfLibrary is null");

		((TetraPdfLibrary)_pdfLibrary).postToWorkerThread(runnableObj);
	}

	/**
	 * Asynchronously requests a bitmap/cropBox of the requested page.
	 *
	 * @param request [in] PageBitmapRequest containing PDF page parameters
	 */
	@Override
	public synchronized void getPageBitmapAsync(final PdfPageBitmapRequest request)
	{
		// The guard is set before the current-PDF bookkeeping, so an overlapping request throws
		// without adding a reference.
		if(!_renderPending.compareAndSet(false, true))
		{
			throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
		}

		_pdfLibrary.onGetPageBitmap(this);

		// The first request opens the document instead of rendering; onOpened marks it open later.
		if(!_opened)
		{
			_pageView.openDocument(request);
		}
		else
		{
			_pageView.getPageBitmap(request);
		}
	}


	/**
	 * Synchronous rendering is not supported.
	 *
	 * @param request PdfPageBitmapRequest containing PDF page parameters.
	 *
	 * @return always null.
	 */
	@Override
	public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request)
	{
		return null;
	}


	/**
	 * This method is thread safe but is not guaranteed to cancel an in-progress GetPageBitmap operation.
	 */
	@Override
	public void cancelGetPageBitmap()
	{
		// The viewer is cancelled only if a render was actually pending.
		if(_renderPending.getAndSet(false))
		{
			_pageView.cancelGetPageBitmap();
		}
	}


	public void trimCache(final ARDocViewManager docViewManagerExcluded)
	{
		if (_pdfLibrary != null) {
			((TetraPdfLibrary)_pdfLibrary).trimCache(docViewManagerExcluded);
		}
	}


	public void onOpened()
	{
		_opened = true;
	}


	public PageView getPageView()
	{
		return _pageView;
	}

	@Override
	public LinkInfo[] getPageLinks(int pageNum)
	{
		// Always null for this backend.
		return null;
	}


}
