/*
 * OperationBucket that downloads a filtered collection in three steps: browse page, dynamic
 * banners and articles. getItems returns one item per step. Each item decides whether it needs to
 * run and, if so, creates its operation through the injected OperationFactory and starts it. Only
 * the articles operation reports progress back, through a shared handler that forwards its
 * progress to updateProgress. The collection id serves as the thread description.
 */
package com.bosch.kitchenexperience.droid.operation.collection;

import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadProgress;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationBucket;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.signal.Signal;

import javax.inject.Inject;

public class CollectionElementsDownloadOperationBucket extends OperationBucket
{
	private final CollectionElement _collectionElement;
	private final FilteredCollection _collection;
	@Inject
	OperationFactory _operationFactory;

	/**
	 * Casts the dispatched operation's progress to OperationProgress before passing it on, so an
	 * operation with another progress type would fail the cast.
	 */
	private final Signal.Handler<Operation> _progressHandler = new Signal.Handler<Operation>()
		{
			@Override
			public void onDispatch(final Operation operation)
			{
				updateProgress((OperationProgress) operation.getProgress());
			}
		};

	public CollectionElementsDownloadOperationBucket(final CollectionElement collectionElement, final FilteredCollection collection)
	{
		_collectionElement = collectionElement;
		_collection = collection;
	}

	@Override
	protected OperationBucketItem[] getItems()
	{
		final OperationBucketItem downloadBrowsePage = new OperationBucketItem()
			{

				@Override
				public boolean needsToPerformOperation()
				{
					// The browse page step is skipped once the collection reports that part as
					// downloaded.
					return !_collection.isDownloaded(FilteredCollection.DownloadPart.BROWSE_PAGE);
				}

				@Override
				public Operation submitOperation(final FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception
				{
					// The bucket's progress listener is not passed on; null goes to the factory in
					// its place.
					final Operation op = _operationFactory.createPinCollectionBrowsePageOperation(_collection, null);

					op.start();
					return op;
				}
			};

		final OperationBucketItem downloadDynamicBanners = new OperationBucketItem()
			{

				@Override
				public boolean needsToPerformOperation()
				{
					// Banners and articles are always submitted, with no already-downloaded check.
					return true;
				}

				@Override
				public Operation submitOperation(final FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception
				{
					final Operation op = _operationFactory.createPinCollectionDynamicBannersOperationList(_collection);

					op.start();
					return op;
				}
			};

		final OperationBucketItem downloadArticles = new OperationBucketItem()
			{

				@Override
				public boolean needsToPerformOperation()
				{
					return true;
				}

				@Override
				public Operation submitOperation(final FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception
				{
					final Operation op = _operationFactory.createPinCollectionArticlesOperation(_collectionElement,
					                                                                            _collection);
					// Attaching the handler before start means progress reported from the moment
					// the operation starts reaches updateProgress.
					op.getProgressSignal().add(_progressHandler);

					op.start();
					return op;
				}
			};

		// return array with bucket items
		return new OperationBucketItem[] { downloadBrowsePage, downloadDynamicBanners, downloadArticles };
	}

	@Override
	protected FileListDownloadProgress getInitialDownloadProgress()
	{
		// Returning null means the bucket starts with no initial download progress.
		return null;
	}

	@Override
	protected void onOperationSuccess()
	{
	}

	@Override
	protected void onOperationFailure()
	{
	}

	@Override
	public String getThreadDescription()
	{
		return _collection.getId();
	}
}
