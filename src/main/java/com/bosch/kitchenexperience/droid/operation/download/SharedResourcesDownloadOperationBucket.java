/*
 * Turns a list of shared resources for one dynamic content into bucket items, one per resource.
 * Each item reports work only while its resource is not installed. When submitted, it starts a
 * per-resource download operation obtained from the injected OperationFactory. The OperationBucket
 * superclass drives these items, while this class supplies them, a null initial progress and the
 * content id as thread description. The factory field is filled only by members injection after
 * construction, so no item can be submitted before that.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadProgress;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationBucket;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Downloads the given shared resources of a dynamic content that are not yet installed.
 *
 */
public class SharedResourcesDownloadOperationBucket extends OperationBucket {

	/**
	 * The list reference is stored as given rather than copied, so getItems sees whatever the list
	 * holds when it runs.
	 */
	private final List<SharedResource> _sharedResources;
	private final DynamicContent _dynamicContent;

	private final Collection _collection;
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

	@Inject
	OperationFactory _operationFactory;

	/**
	 * Downloads all the shared resources for a given list of shared resources.
	 */
	public SharedResourcesDownloadOperationBucket(final Collection collection,
	                                              final DynamicContent dynamicContent,
	                                              final List<SharedResource> sharedResources,
	                                              final FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
		super();

		_collection = collection;
		_dynamicContent = dynamicContent;
		_sharedResources = sharedResources;
		_progressListener = progressListener;
	}

	@Override
	protected OperationBucketItem[] getItems() {
		List<OperationBucketItem> itemList = new ArrayList<OperationBucketItem>();
		// Each anonymous item captures its own sharedResource, so a list of three resources yields
		// three independent items in the same order.
		for (final SharedResource sharedResource : _sharedResources) {
			itemList.add(new OperationBucketItem() {

				@Override
				public boolean needsToPerformOperation() {
					return !sharedResource.isInstalled();
				}

				@Override
				public Operation submitOperation(final FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception {
					// The download uses the collection, content and listener stored by the
					// constructor.
					Operation op = _operationFactory.createSharedResourceDownloadOperationList(_collection, _dynamicContent, sharedResource, _progressListener);
					op.start();
					return op;
				}
			});
		}

		// Copies the items into an array in list order; an empty resource list gives a zero-length
		// array.
		OperationBucketItem[] items = new OperationBucketItem[itemList.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = itemList.get(i);
		}

		return items;
	}

	@Override
	protected FileListDownloadProgress getInitialDownloadProgress() {
		return null;
	}

	@Override
	protected void onOperationSuccess() {
	}

	@Override
	protected void onOperationFailure() {
	}

	@Override
	public String getThreadDescription() {
		return _dynamicContent.getId();
	}
}
