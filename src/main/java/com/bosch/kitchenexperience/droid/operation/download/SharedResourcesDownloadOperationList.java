/*
 * Prepares the shared resources of a dynamic content through four ordered steps: download the
 * manifest JSON, parse it, download shared resources that are not installed, then record the
 * shared resources on the content. Each step is an OperationListItem that decides in
 * needsToPerformOperation whether to run and starts its operation in submitOperation. The download
 * step registers a purge blocker for every resource it selects and keeps that resource in
 * _sharedResources. triggerCompletion releases those blockers. Sideloaded content skips all four
 * steps, and prefetches skip the last two.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.DynamicContentSharedResource;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationList;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.exceptions.OperationException;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Downloads all the shared resources for the dynamic content associated with the given collection element.
 *
 */
public class SharedResourcesDownloadOperationList extends OperationList {

	/**
	 * Holds every resource selected for this content, whether installed or not, each with a purge
	 * blocker until completion; it also serves as the lock for both lists.
	 */
	private final List<SharedResource> _sharedResources = new ArrayList<SharedResource>();
	/**
	 * Holds only the selected resources that still need installing; this same instance is passed
	 * to the download bucket.
	 */
	private final List<SharedResource> _sharedResourcesToDownload = new ArrayList<SharedResource>();

	private final CollectionElement _collectionElement;
	private final DynamicContent _dynamicContent;
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
	private final boolean _isPrefetch;

	@Inject OperationFactory _operationFactory;
	@Inject PurgeManager _purgeManager;
	@Inject SharedResourceUtils _sharedResourceUtils;
	@Inject NetworkUtils _networkUtils;

	public SharedResourcesDownloadOperationList(DynamicContent dynamicContent, CollectionElement collectionElement, FileListDownloadOperation.DownloadTaskProgressListener progressListener, boolean isPrefetch) {
		super();

		_collectionElement = collectionElement;
		_dynamicContent = dynamicContent;
		_progressListener = progressListener;
		_isPrefetch = isPrefetch;
	}

	@Override
	protected OperationListItem[] getItems() {
		OperationListItem manifestJsonDownload = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				return !_dynamicContent.isSideloaded() && !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				Operation op = _operationFactory.createManifestJsonDownloadOperation(_dynamicContent, _collectionElement.getCollection());
				op.start();
				return op;
			}
		};

		OperationListItem manifestJsonParse = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				if (_dynamicContent.isSideloaded()) {
					// sideloaded content is skipped
					return false;
				}

				if (_dynamicContent.getManifestJson() == null) {
					return true;
				}

				// A count mismatch forces a reparse; for example, a manifest listing three shared
				// resources against a content holding two returns true.
				if ((_dynamicContent.getManifestJson().sharedResourcesMap.size()) != _dynamicContent.getSharedResources().size()) {
					return true;
				}

				return _sharedResourceUtils.shouldTrySharedResourceUpdate(_dynamicContent);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException {
				// The parse operation comes from the content itself and is resumed, while the
				// other steps start theirs.
				Operation op = _dynamicContent.getOrCreateManifestJsonParseOperation(_collectionElement);
				op.resume();
				return op;
			}
		};

		OperationListItem sharedResourceDownloads = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				if (_dynamicContent.isSideloaded() || _isPrefetch) {
					// sideloaded content and prefetches are skipped
					return false;
				}

				// Connectivity is read once, so every resource in this pass is judged against the
				// same online state.
				boolean isOnline = _networkUtils.isOnline();
				synchronized (_sharedResources) {
					// The manifest is read without a null check, so this step relies on it being
					// present when evaluated, after the parse step listed before it.
					for (DynamicContentSharedResource contentSharedResource : _dynamicContent.getManifestJson().sharedResourcesMap.values()) {
						UnversionedReference<SharedResource> reference = contentSharedResource.getSharedResource();
						SharedResource current = reference.getCurrent();
						SharedResource resourceToDownload = reference.getLatest();
						// when offline, fall back to the installed current version
						if (!isOnline && !resourceToDownload.isInstalled() && current.isInstalled()) {
							// Example: offline, latest not installed, current installed, so
							// current is selected and nothing is queued. If neither version is
							// installed, latest stays selected and is queued even offline.
							resourceToDownload = current;
						}
						// The blocker is registered before the install check, for installed
						// resources too, matching the entries triggerCompletion later unregisters.
						_purgeManager.registerPurgeBlocker(resourceToDownload, SharedResourcesDownloadOperationList.this, false);
						if (!resourceToDownload.isInstalled()) {
							_sharedResourcesToDownload.add(resourceToDownload);
						}
						_sharedResources.add(resourceToDownload);
					}

					// With every selected resource already installed, this step is skipped and no
					// bucket is created.
					return !_sharedResourcesToDownload.isEmpty();
				}
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException {
				Operation op = _operationFactory.createSharedResourcesDownloadOperationBucket(_collectionElement.getCollection(), _dynamicContent, _sharedResourcesToDownload, _progressListener);
				op.start();
				return op;
			}
		};

		OperationListItem setSharedResources = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				if (_dynamicContent.isSideloaded() || _isPrefetch) {
					// sideloaded content and prefetches are skipped
					return false;
				}

				if (_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS)) {
					return false;
				}

				return true;
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				Operation op = _operationFactory.createSetSharedResourcesOperation(_dynamicContent);
				op.start();
				return op;
			}
		};

		return new OperationListItem[] {
			  manifestJsonDownload,
			  manifestJsonParse,
			  sharedResourceDownloads,
			  setSharedResources
		};
	}

	public List<SharedResource> getSharedResources() {
		// The lock covers only reading the reference; callers get the same list instance the
		// download step fills.
		synchronized (_sharedResources) {
			return _sharedResources;
		}
	}

	@Override
	protected void triggerCompletion() throws OperationException {
		try {
			super.triggerCompletion();
		}
		finally {
			synchronized (_sharedResources) {
				for (final SharedResource sharedResource : _sharedResources) {
					_purgeManager.unregisterPurgeBlocker(sharedResource, this, false, false);
				}
			}
		}
	}

	@Override
	public String getThreadDescription() {
		return _dynamicContent.getId();
	}
}
