/*
 * Operation that updates a shell collection in place from a descriptor, passing the inherited _key
 * and false to updateWith.
 */
package com.bosch.kitchenexperience.droid.operation.collection;

import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;

public class CollectionShellInPlaceUpdateOperation extends Operation<OperationProgress>
{
	private final Collection _collection;
	private final CollectionDescriptor _descriptor;

	public CollectionShellInPlaceUpdateOperation(final Collection collection, final CollectionDescriptor descriptor)
	{
		super(true);
		_collection = collection;
		_descriptor = descriptor;
	}

	@Override
	protected void doWork() throws Throwable
	{
		// The update runs only when both the descriptor and the existing collection are shells; in
		// any other combination doWork does nothing and returns normally.
		if (_descriptor.isShell && _collection.isShell())
		{
			_collection.updateWith(_key, null, _descriptor, false);
		}
	}
}
