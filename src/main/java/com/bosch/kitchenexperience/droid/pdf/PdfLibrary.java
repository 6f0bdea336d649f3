package com.bosch.kitchenexperience.droid.pdf;

import android.content.Context;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class of the PDF libraries.
 * <ul>
 * <li>Serves PDF documents to clients and keeps track of their references.</li>
 * </ul>
 */
public abstract class PdfLibrary
{
	/**
	 * A static field, shared by every library instance. It holds one extra reference to the last
	 * document that was rendered.
	 */
	protected static PdfDocument _currentPdf = null;

	/**
	 * A new map is made in every constructor, so creating a second library drops the documents
	 * that earlier code registered.
	 */
	protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;
	protected static Context _appContext = null;
	protected static boolean _initialized = false;


	public PdfLibrary(Context context)
	{
		if(context == null) {
			throw new NullPointerException("context was null");
		}

		_appContext = context;
		_pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
	}


	/**
	 * Creates a new PDF Document for the PDF document pointed to by the filePath argument.
	 *
	 * @param filePath  [in] full path to the PDF document (NOTE: only set on the initial creation)
	 *
	 * @return a new instance of Pdf, or null
	 */
	public abstract PdfDocument newPdfDocument(String filePath);


	/**
	 * Releases the instance of the PDF document, and possibly releases the PDF document's resources
	 * (if the docRefCount reaches zero).
	 *
	 * @param pdfDoc  [in] the PDF document to release. Ignored if null.
	 */
	public synchronized void releasePdfDocument(PdfDocument pdfDoc)
	{
		if (_initialized && pdfDoc != null) {
			int refCount = pdfDoc.Release();
			// Only the last release closes the document and removes it from the map; a later
			// newPdfDocument for the same path then builds a fresh instance.
			if (refCount == 0) {
				DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDoc.getFilePath());
				pdfDoc.close();
				_pdfDocMap.remove(pdfDoc.getFilePath());
			}
		}
	}


	/**
	 * Called to inform this library that a page bitmap of the document is requested.
	 * The document becomes the current PDF and is retained.
	 * @param pdfDoc - the PdfDocument instance.
	 */
	public synchronized void onGetPageBitmap(PdfDocument pdfDoc)
	{
		DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDoc.getFilePath());
		// The earlier current PDF gives up its extra reference first. Asking again for the same
		// document gives net zero, unless that release brought it to zero and closed it.
		releasePdfDocument(_currentPdf);
		_currentPdf = pdfDoc;
		_currentPdf.AddRef();
	}


	/**
	 * Posts a Runnable through to the worker thread to be executed asynchronously.
	 * @param runnableObj -- the object that will be executed by the worker thread.
	 */
	public abstract void postToWorkerThread(Runnable runnableObj);


	/**
	 * Logs the number and paths of the open PDF documents.
	 */
	public synchronized void logResourceInformation()
	{
		DpsLog.d(DpsLogCategory.PDF, "PdfLibrary: %d pdf documents are currently open.", _pdfDocMap.size());

		for (String pdfDocName : ((AbstractMap<String, PdfDocument>) _pdfDocMap).keySet()) {
			DpsLog.v(DpsLogCategory.PDF, "PdfLibrary: pdf document is open: %s", pdfDocName);
		}
	}


	/**
	 * Returns the currently retained Pdf document.
	 */
	public PdfDocument getCurrentPdf()
	{
		return _currentPdf;
	}
}
