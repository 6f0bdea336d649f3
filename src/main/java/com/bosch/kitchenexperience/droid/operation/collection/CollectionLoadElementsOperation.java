/*
 * Operation that loads a collection's elements at a given target synchronously and then persists
 * the collection. Persisting happens only after loading succeeds; if loadAtSync throws, persist is
 * skipped.
 */
package com.bosch.kitchenexperience.droid.operation.collection;

import com.bosch.kitchenexperience.droid.collectionview.controller.LoadAtTarget;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.operation.Operation;

public class CollectionLoadElementsOperation extends Operation<Void>
{
	private final Collection _collection;
	private final LoadAtTarget _loadAtTarget;

	public CollectionLoadElementsOperation(final Collection collection, final LoadAtTarget loadAtTarget)
	{
		super(true);
		_collection = collection;
		_loadAtTarget = loadAtTarget;
	}

	@Override
	protected void doWork() throws Throwable
	{
		_collection.loadAtSync(_loadAtTarget);
		_collection.persist();
	}
}
