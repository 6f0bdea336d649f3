package com.bosch.kitchenexperience.droid.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.mupdf.LinkInfo;
import com.adobe.reader.IPdfDocumentAdviseSink;
import com.bosch.kitchenexperience.droid.image.RefCountedBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PdfDocument class
 *
 * This class is not a singleton because a new instance is created for each PDF document.
 */
abstract public class PdfDocument
{
	protected final PdfLibrary    _pdfLibrary;
	protected final String        _filePath;    // PDF document path
	/**
	 * Guarded by the instance lock through AddRef and Release.
	 */
	protected int                 _refCount = 0;
	protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<>();
	/**
	 * This flag is the one-render-at-a-time guard; close, cancel and onPageBitmapReady each clear
	 * it.
	 */
	protected AtomicBoolean        _renderPending = new AtomicBoolean(false);
	protected volatile boolean     _opened = false;
	protected LinkInfo[] _linkInfo = null;


	/**
	 * Constructor
	 *
	 * @param pdfLibrary
	 * @param filePath
	 */
	public PdfDocument(PdfLibrary pdfLibrary, String filePath)
	{
		_pdfLibrary = pdfLibrary;
		_filePath = filePath;
	}


	/**
	 * Used to increment the refCount.
	 *
	 * This method is thread safe (synchronized).
	 */
	public synchronized void AddRef()
	{
		++_refCount;
	}


	/**
	 * Used to decrement the refCount. This method does not close the document.
	 * The caller should do this if the returned value is 0.
	 *
	 * This method is thread safe (synchronized).
	 */
	public synchronized int Release()
	{
		// A Release with no matching AddRef throws, so the count never goes below zero.
		if (_refCount <= 0) throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
		return --_refCount;
	}


	/**
	 * Adds a sink to listen to page bitmap events.
	 *
	 * This method is thread safe (synchronized).
	 *
	 * @param sink a new sink listener. Ignored if null.
	 */
	public synchronized void attachSink(IPdfDocumentAdviseSink sink)
	{
		// Duplicates are ignored, so each sink is notified at most once per event.
		if (sink != null && !_sinkList.contains(sink)) {
			_sinkList.add(sink);
		}
	}


	/**
	 * Removes a sink listener.
	 *
	 * This method is thread safe (synchronized).
	 *
	 * @param sink a sink listener. Ignored if null.
	 */
	public synchronized void detachSink(IPdfDocumentAdviseSink sink)
	{
		if (sink != null && _sinkList.contains(sink)) {
			_sinkList.remove(sink);
		}
	}


	/**
	 * Opens the PdfDocument.
	 *
	 * @return True if PdfDocument is Opened. Otherwise false.
	 */
	public boolean open()
	{
		return true;
	}


	/**
	 * Returns whether the document is opened.
	 *
	 * @return True if PdfDocument is Opened. Otherwise false.
	 */
	public boolean isOpened()
	{
		return _opened;
	}


	/**
	 * Closes the PdfDocument.
	 *
	 * This method does not release the refCount.
	 */
	public synchronized void close()
	{
		// Clearing the pending flag lets a render call after close pass the guard; the subclasses
		// check _opened before they use it.
		_renderPending.set(false);
		_opened = false;
	}


	/**
	 * Returns the filePath set in the constructor.
	 */
	public String getFilePath()
	{
		return _filePath;
	}


	/**
	 * Clears the pending render flag and notifies all attached sinks.
	 */
	public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox)
	{
		_renderPending.set(false);
		// Sinks are called on a copy taken under the lock, so a sink can attach or detach during
		// the callback without a ConcurrentModificationException.
		List<IPdfDocumentAdviseSink> sinkListCopy;
		synchronized(this) {
			sinkListCopy = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
		}
		for (IPdfDocumentAdviseSink sink : sinkListCopy) {
			sink.onPageBitmapReady(status, pageNum, bitmap, cropBox);
		}
	}


	/**
	 * Gets the document's page links.
	 *
	 * @return the LinkInfo[] containing page links.
	 */
	public abstract LinkInfo[] getPageLinks(int pageNum);


	/**
	 * Asynchronously requests a bitmap/cropBox of the requested page.
	 *
	 * @param request PageBitmapRequest containing PDF page parameters.
	 */
	public abstract void getPageBitmapAsync(final PdfPageBitmapRequest request);


	/**
	 * Synchronously requests a bitmap/cropBox of the requested page. This is a blocking CPU bound
	 * operation and should be executed synchronously.
	 *
	 * @param request [in] PdfPageBitmapRequest containing PDF page parameters
	 *
	 * @return the RefCountedBitmap containing the rendered bitmap, or null if not supported.
	 */
	public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request);


	/**
	 * Cancels the pending request of getPageBitmap.
	 *
	 * Thread safe, returns immediately.
	 */
	public abstract void cancelGetPageBitmap();
}
