/*
 * Operation that asks a paged chunk of collection elements to load more according to the given
 * option, passing the _key inherited from the Operation base class along with the option.
 */
package com.bosch.kitchenexperience.droid.operation.collection;

import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;

public class CollectionLoadMoreElementsOperation extends Operation<Void>
{
	private final ISignalingPagedChunk _elements;
	private final ISignalingPagedChunk.LoadMoreOption _option;

	public CollectionLoadMoreElementsOperation(final ISignalingPagedChunk elements, final ISignalingPagedChunk.LoadMoreOption option)
	{
		super(true);
		_elements = elements;
		_option = option;
	}

	@Override
	protected void doWork() throws Throwable
	{
		_elements.loadMore(_key, _option);
	}
}
