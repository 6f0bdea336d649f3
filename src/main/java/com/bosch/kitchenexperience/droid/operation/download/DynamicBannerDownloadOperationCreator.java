package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationCreator;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.signal.Signal;

/**
 * Factory class to lazy create {@link Operation}s for {@link DynamicBanner}s.
 */
public class DynamicBannerDownloadOperationCreator implements OperationCreator
{
	private final Collection _collection;
	private final CollectionElement _collectionElement;
	private final DynamicBanner _banner;
	private final String _bannerName;
	private Operation _operation = null;
	private final Signal.Handler<Operation> _removedHandler;
	private final OperationFactory _operationFactory;

	/**
	 * Construct the creator
	 * @param collection collection to which the DynamicBanner belongs
	 * @param collectionElement Element which contains the DynamicBanner
	 * @param banner the banner from which to lazily create an Operation
	 * @param removedHandler the handler to associate with a signal to be dispatched upon the Operations removal from the Operation
	 *                       system. This handler should free the resources used by the DownloadManager.
	 * @param operationFactor a factory to generate the Operation
	 */
	public DynamicBannerDownloadOperationCreator(final Collection collection, final CollectionElement collectionElement,
												 final DynamicBanner banner, final Signal.Handler<Operation> removedHandler,
												 final OperationFactory operationFactor)
	{
		_collection = collection;
		_collectionElement = collectionElement;
		_banner = banner;
		// The name is read once here, so logging reports the name the banner had when this creator
		// was built.
		_bannerName = banner.getName();
		_removedHandler = removedHandler;
		_operationFactory = operationFactor;
	}

	/**
	 * Stop the DownloadOperation from making calls to the removedHandler provided at construction
	 */
	public void unregisterRemovedHandler()
	{
		// Before the first create() there is no Operation, so there is nothing to detach from and
		// the call does nothing.
		if (_operation != null){
			_operation.getRemovedSignal().remove(_removedHandler);
		}
	}

	/**
	 * If the Operation has been created and DownloadManager should unregister its handlers from the RemovedSignal
	 * If the Operation exists
	 * 	then the DownloadManager will unregister its handlers prior to the Operations removal from the Operation system via getRemovedSignal().remove(getRemovedHandler());
	 *
	 * @return removedHandler
	 */
	public Signal.Handler<Operation> getRemovedHandler()
	{
		return _removedHandler;
	}

	/**
	 * Unregisters the RemovedSignal and returns a new Operation
	 * @return Newly Created Operation
	 */
	@Override
	public Operation create()
	{
		// The handler is detached from the previous Operation first, so a replaced Operation can
		// no longer call the handler when it is later removed.
		unregisterRemovedHandler();
		// The final false is passed on as given; each call builds a fresh Operation, and only the
		// latest one is kept in _operation.
		_operation = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_collection, _collectionElement, _banner, false);
		// Only the newest Operation carries the handler, so at most one registration exists at any
		// time.
		_operation.getRemovedSignal().add(_removedHandler);
		return _operation;
	}

	/**
	 * Return the name of the banner to generate
	 * @return name of the Banner
	 */
    @Override
    public String getStringForLogging() {
        return _bannerName;
    }
}
