/*
 * Downloads the manifest.json of one dynamic content item from its delivery URL into the item's
 * root directory, reusing the download machinery of AbstractDynamicContentDownloadOperation.
 * doWork builds the URL from the content href, fails early when none can be built, and then hands
 * control to the superclass. The hooks log the start, success and failure, and a failure for an
 * Article or DynamicBanner is also reported through LoggingService. _manifestJsonUrl is set in
 * doWork and read by startDownloads, so startDownloads relies on doWork having run first.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadManager;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadTask;
import com.bosch.kitchenexperience.droid.logging.LoggingService;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.inject.Inject;

public class ManifestJsonDownloadOperation extends AbstractDynamicContentDownloadOperation {

	@Inject
	ChromeCustomization _chromeCustomization;

	@Inject
	LoggingService _loggingService;

	/**
	 * Stays null until doWork builds it.
	 */
	private String _manifestJsonUrl = null;

	public ManifestJsonDownloadOperation(DynamicContent dynamicContent, Collection collection, DpsDownloadManager downloadManager,
										 ThreadUtils threadUtils, SettingsService settingsService) throws IOException {

		// Passes no task id and no task listener, and false for onlyWriteDynamicContentHtml.
		super(dynamicContent, collection, null /*operationTaskId*/, downloadManager, threadUtils, null /*dynamicContentOperationTaskListener*/,
				settingsService, false /*onlyWriteDynamicContentHtml*/);
	}

	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
		// No progress object is produced for this download; callers receive null.
		return null;
	}

	@Override
	public void doWork() throws Throwable {
		// Stops before any URL is built if the operation was already interrupted.
		checkForInterruption();

		_manifestJsonUrl = _settingsService.createDeliveryUrl(_dynamicContent.getContentHref());
		// createDeliveryUrl can return null, and the message names a missing content refresh as
		// the likely cause; failing here keeps the superclass from starting a download with a null
		// URL.
		if(_manifestJsonUrl == null) {
			throw new IllegalStateException("Missing manifest json url. Was a content refresh operation performed?");
		}
		super.doWork();
	}

	@Override
	protected void startDownloads() throws Exception {
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json download for %s", _dynamicContentId);

		// Uses the URL stored by doWork; if called without doWork having run, the URL passed here
		// is null.
		prepareAndStartDownload(_manifestJsonUrl,  /* url */
				_dynamicContent.getTempRoot(), /* tempDirectory */
				_dynamicContent.getRoot(),   /* outputDirectory */
				"manifest.json",    /* filename */
				null,    /* fileCacheData*/
				true,	 /* deleteOverride */
				_dynamicContent,
				_parentCollection,
				false /* canDownloadPartial */
		);
	}

	@Override
	protected void onOperationSuccess() {
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful manifest json download for %s", _dynamicContentId);
	}

	@Override
	protected void onOperationFailure() {
		String errorMessage = "Failed manifest json download for " + _dynamicContentId;
		DpsLog.w(DpsLogCategory.SHARED_RESOURCE, errorMessage);
		// Only Article and DynamicBanner have a matching client event; any other type is just
		// logged locally as an error and nothing is sent.
		if (_dynamicContent instanceof Article) {
			_loggingService.createLogBuilder()
					.setEntityId(_dynamicContentId)
					.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
					.setMessage(errorMessage)
					.send();
		} else if (_dynamicContent instanceof DynamicBanner) {
			_loggingService.createLogBuilder()
					.setEntityId(_dynamicContentId)
					.setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError)
					.setMessage(errorMessage)
					.send();
		} else {
			DpsLog.e(DpsLogCategory.SHARED_RESOURCE, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(),
					DpsLog.getName(_dynamicContent));
		}
	}
}
