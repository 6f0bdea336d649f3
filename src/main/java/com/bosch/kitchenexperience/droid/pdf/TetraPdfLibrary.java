package com.bosch.kitchenexperience.droid.pdf;

import android.content.Context;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

public class TetraPdfLibrary extends PdfLibrary
{
	private static ARViewer _arViewer = null;


	/**
	 * Constructor
	 *
	 * Loads the native reader library and initializes the viewer.
	 *
	 * @param context the application context
	 */
	public TetraPdfLibrary(Context context)
	{
		super(context);

		// If the native library cannot be loaded, the viewer stays null and later documents are
		// never created.
		_initialized = JNIInitializer.ensureInit(
				context.getApplicationInfo().dataDir + "/lib/libAdobeReader.so");
		if (_initialized) {
			ARApp.init(_appContext);
			_arViewer = new ARViewer(_appContext, this);
		}
		else {
			DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
		}
	}


	/**
	 * Creates a new PDF Document for the PDF document pointed to by the filePath argument.
	 *
	 * @param filePath  [in] full path to the PDF document (NOTE: only set on the initial creation)
	 *
	 * @return a new instance of PdfDocument, or null
	 */
	@Override
	public synchronized PdfDocument newPdfDocument(String filePath)
	{
		if (filePath == null || filePath.isEmpty())
		{
			throw new IllegalArgumentException("PDF filePath argument is invalid.");
		}

		PdfDocument pdfDoc = null;

		// An uninitialized library returns null rather than throwing, so callers must check for
		// null.
		if(!_initialized)
		{
			pdfDoc = null;
		}
		else
		{
			// The bitmap pool is notified on every request, even when an existing document is
			// reused.
			ARApp.getBitmapPool().onNewPDFDocument();
			pdfDoc = _pdfDocMap.get(filePath);
			if (pdfDoc == null)
			{
				DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);

				pdfDoc  = new TetraPdfDocument(this, filePath);
				_pdfDocMap.put(filePath, pdfDoc);
			}
			pdfDoc.AddRef();
		}

		return pdfDoc;
	}


	/**
	 * Posts a Runnable through to the worker thread to be executed asynchronously.
	 * Does nothing if the viewer is not initialized.
	 * 
	 * @param runnableObj -- the object that will be executed by the worker thread.
	 */
	@Override
	public void postToWorkerThread(Runnable runnableObj)
	{
		// Without a viewer the runnable is dropped silently.
		if(_arViewer != null)
		{
			_arViewer.postToWorkerThread(runnableObj);
		}
	}


	public synchronized void trimCache(final ARDocViewManager docViewManagerExcluded)
	{
		if (_arViewer != null)
		{
			_arViewer.trimCache(docViewManagerExcluded);
		}
	}
}
