/*
 * Holds a shared resource reference, its parent collection and an operation factory, and hands
 * them to the factory when create is called to build the shared resource update check; the entity
 * id taken at construction serves as the logging label.
 */
package com.bosch.kitchenexperience.droid.operation.update;

import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationCreator;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;

/**
 * Class for enqueueing a shared resource update check.
 */
public class SharedResourceUpdateCheckOperationCreator implements OperationCreator {

    private final UnversionedReference<SharedResource> _reference;
    private final String _sharedResourceId;
    private final Collection _parentCollection;
    private final OperationFactory _operationFactory;

    public SharedResourceUpdateCheckOperationCreator(UnversionedReference<SharedResource> ref, Collection parentCollection, OperationFactory operationFactory) {
        _reference = ref;
        _parentCollection = parentCollection;
        // Read once here from the reference, so later logging returns this captured id rather than
        // querying the reference again.
        _sharedResourceId = _reference.getEntityId();
        _operationFactory = operationFactory;
    }

    @Override
    public Operation create() {
        // Passes the stored reference and parent collection unchanged on every call.
        return _operationFactory.createSharedResourceUpdateCheckOperation(_reference, _parentCollection);
    }

    @Override
    public String getStringForLogging() {
        return _sharedResourceId;
    }

}
