/*
 * Hands out one process-wide PDF library, chosen by a global flag between the MuPdfLibrary and the
 * TetraPdfLibrary, each created lazily on its first request.
 */
package com.bosch.kitchenexperience.droid.pdf;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.utils.PdfUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * PdfManager (Singleton)
 */

@Singleton
public class PdfManager
{
	@Inject	BackgroundExecutor						_backgroundExecutor;

	PrioritizedTaskScheduler<Integer, ListenableFutureTask<Boolean>> _taskScheduler =
		new PrioritizedTaskScheduler<Integer, ListenableFutureTask<Boolean>>(_backgroundExecutor, 1);

	/**
	 * Holder classes defer building a library until first access; class initialization runs each
	 * constructor at most once, and the MuPdfLibrary constructor blocks until its worker thread is
	 * ready.
	 */
	private static class MuPdfLibraryHolder {
		public static final MuPdfLibrary muPdfLibraryInstance = new MuPdfLibrary(MainApplication.getAppContext());
	}
	private static class TetraPdfLibraryHolder {
		public static final TetraPdfLibrary tetraPdfLibraryInstance = new TetraPdfLibrary(MainApplication.getAppContext());
	}


	/**
	 * Constructor is only called once by injection dependency Singleton
	 * scope/constraint.
	 */
	@Inject
	public PdfManager()
	{
	}


	public PdfLibrary getPdfLibrary()
	{
		// The flag is read on each call, but only the holder for the branch taken gets loaded.
		if(PdfUtils.enableMuPDF) {
			return MuPdfLibraryHolder.muPdfLibraryInstance;
		}
		else {
			return TetraPdfLibraryHolder.tetraPdfLibraryInstance;
		}
	}
}
