/*
 * Builds a CollectionSharedResourceUpdateCheckOperation on demand. It keeps a collection and an
 * OperationFactory, and create() hands the collection to the factory. getStringForLogging
 * identifies the request by the collection's name rather than its id.
 */
package com.bosch.kitchenexperience.droid.operation.update;

import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationCreator;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;

public class CollectionSharedResourceUpdateCheckOperationCreator implements OperationCreator {

    private final Collection _collection;
    private final OperationFactory _operationFactory;

    public CollectionSharedResourceUpdateCheckOperationCreator(Collection collection, OperationFactory operationFactory) {
        _collection = collection;
        _operationFactory = operationFactory;
    }

    @Override
    public Operation create() {
        return _operationFactory.createCollectionSharedResourceUpdateCheckOperation(_collection);
    }

    @Override
    public String getStringForLogging() {
        return _collection.getName();
    }

}
