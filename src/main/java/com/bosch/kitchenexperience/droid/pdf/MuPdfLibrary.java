package com.bosch.kitchenexperience.droid.pdf;

import android.content.Context;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.image.BitmapPool;

import javax.inject.Inject;

/**
 * Uses one static worker thread shared by all instances; each new instance replaces the thread
 * used for posting.
 */
public class MuPdfLibrary extends PdfLibrary
{
	@Inject static BitmapPool _bitmapPool;

	private static MuPdfWorkerThread _workerThread = null;


	/**
	 * Constructor
	 *
	 * Starts the worker thread and waits until it is ready.
	 *
	 * @param context the application context
	 */
	public MuPdfLibrary(Context context)
	{
		super(context);

		// The static flag is set before the worker starts, so a thread that cannot start never
		// changes it.
		_initialized = true;
		final Object readySignal = new Object();
		_workerThread = new MuPdfWorkerThread(readySignal);
		_workerThread.start();
		synchronized (readySignal) {
			try {
				while (!_workerThread.isReady()) readySignal.wait();
			}
			catch (InterruptedException ignored){
			}
		}
	}


	/**
	 * Creates a new MuPdfDocument for the PDF document pointed to by the filePath argument.
	 * This could create a new instance, or return an existing instance with its refcount incremented.
	 * 
	 * @param filePath  [in] full path to the PDF document (NOTE: only set on the initial creation)
	 * 
	 * @return the MuPdfDocument instance
	 */
	@Override
	public synchronized MuPdfDocument newPdfDocument(String filePath)
	{
		if (filePath == null || filePath.isEmpty()) {
			throw new IllegalArgumentException("PDF filePath argument is invalid.");
		}

		// Documents are shared by path; every call adds a reference, which the caller must give
		// back through releasePdfDocument.
		MuPdfDocument pdfDoc = (MuPdfDocument)_pdfDocMap.get(filePath);
		if (pdfDoc == null) {
			DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);

			pdfDoc  = new MuPdfDocument(this, _bitmapPool, filePath);
			_pdfDocMap.put(filePath, pdfDoc);
		}

		pdfDoc.AddRef();

		return pdfDoc;
	}


	/**
	 * Posts a Runnable on the library's worker thread handler.
	 */
	@Override
	public void postToWorkerThread(Runnable runnableObj)
	{
		_workerThread.post(runnableObj);
	}
}
