/*
 * Downloads a dynamic content's manifest.xml into its root folder by reusing the base download
 * operation. doWork resolves the delivery URL and marks the content as download-initiated, then
 * delegates to the base doWork. The hooks overridden here queue the single file, turn off progress
 * reporting, and report the outcome. On success the content is marked as having its manifest; on
 * failure, and when that mark can't be saved, an event chosen by content type is sent to the
 * logging service.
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
import java.sql.SQLException;
import java.util.HashMap;

import javax.inject.Inject;

/**
 * Downloads the manifest.xml file of a dynamic content into its root folder.
 *
 */
public class ManifestXmlDownloadOperation extends AbstractDynamicContentDownloadOperation
{
	/**
	 * Set by doWork before the base download runs and read by startDownloads, so startDownloads
	 * depends on doWork having filled it.
	 */
	private String _manifestXmlUrl = null;


	@Inject
	LoggingService _loggingService;
	@Inject
	ChromeCustomization _chromeCustomization;

	public ManifestXmlDownloadOperation(DynamicContent dynamicContent, Collection collection, DpsDownloadManager downloadManager,
										ThreadUtils threadUtils, SettingsService settingsService) throws IOException {
		super(dynamicContent, collection, null, downloadManager, threadUtils, null, settingsService, true);
	}

	@Override
	public void doWork() throws Throwable
	{
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download: %s", DpsLog.getName(_dynamicContent));
		// The interruption check comes before any URL building or database write, so a cancelled
		// operation leaves the content unchanged.
		checkForInterruption();

		_manifestXmlUrl = _settingsService.createDeliveryUrl(_dynamicContent.getManifestHref());

		// A missing URL aborts before the content is marked as initiated, so no download state is
		// written for it.
		if (_manifestXmlUrl == null)
		{
			throw new IllegalStateException("Missing manifest xml url. Was an article refresh operation performed?");
		}

		// The initiated state is persisted before the download starts, so it is stored even if the
		// download later fails.
		_dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.DOWNLOAD_INITIATED);
		_dynamicContent.persist();

		super.doWork();

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download Done: %s", DpsLog.getName(_dynamicContent));
	}

	@Override
	protected  OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
	{
		// Returning null together with the empty updateProgress below keeps this download from
		// reporting progress on the content.
		return null;
	}

	@Override
	protected  void updateProgress(OperationProgress operationProgress)
	{
		/* Do not change progress on articles */
	}

	@Override
	protected void startDownloads() throws Exception
	{
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Beginning manifest xml download for %s. name: %s, id: %s, local storage: %s",
				_dynamicContent.getClass().getSimpleName(),
				DpsLog.getName(_dynamicContent),
				_dynamicContentId,
				_dynamicContent.getLocalStorageId());
		// One file named manifest.xml is queued from the resolved URL, with the content's temp
		// root and root folders passed alongside it.
		prepareAndStartDownload( _manifestXmlUrl,
				_dynamicContent.getTempRoot(),
				_dynamicContent.getRoot(),
				"manifest.xml",
				null,
				true,
				_dynamicContent,
				_parentCollection,
				false
		);
	}

	@Override
	protected void onOperationSuccess()
	{
		// The content is marked as having its manifest before persisting; if persisting fails the
		// error is logged and reported but not rethrown, so the success log still runs.
		_dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.MANIFEST_XML);

		try
		{
			_dynamicContent.persist();
		}
		catch (SQLException e)
		{
			final String msg = "Failed to persist " + _dynamicContent.getClass().getSimpleName() + " changes";
			DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, e, msg);
			if (_dynamicContent instanceof Article)
			{
				_loggingService.createLogBuilder()
						.setEntityId(_dynamicContentId)
						.setClientEvent(LoggingService.ClientEvent.ArticleManifestError)
						.setMessage(msg)
						.send();
			}
			else if (_dynamicContent instanceof DynamicBanner)
			{
				_loggingService.createLogBuilder()
						.setEntityId(_dynamicContentId)
						.setClientEvent(LoggingService.ClientEvent.DynamicBannerManifestError)
						.setMessage(msg)
						.send();
			}
			else
			{
				DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
			}
		}

		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Successful manifest xml download for %s: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
	}

	@Override
	protected void onOperationFailure()
	{
		// The failure is logged locally in every case; only Articles and DynamicBanners also send
		// a client event, and any other type only gets an error log.
		final String msg = "Failed manifest xml download for " + _dynamicContent.getClass().getSimpleName() + ": " + _dynamicContentId;
		DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, msg);

		if (_dynamicContent instanceof Article)
		{
			_loggingService.createLogBuilder()
					.setEntityId(_dynamicContentId)
					.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
					.setMessage(msg)
					.send();
		}
		else if (_dynamicContent instanceof DynamicBanner)
		{
			_loggingService.createLogBuilder()
					.setEntityId(_dynamicContentId)
					.setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError)
					.setMessage(msg)
					.send();
		}
		else
		{
			DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
		}
	}
}
