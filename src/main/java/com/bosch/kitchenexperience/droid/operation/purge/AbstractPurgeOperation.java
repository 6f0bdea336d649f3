/*
 * Shared base for operations that delete a purgeable item's files and report progress as
 * OperationProgress; every subclass is constructed as cancelable.
 */
package com.bosch.kitchenexperience.droid.operation.purge;

import com.bosch.kitchenexperience.droid.model.Purgeable;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;

/**
 * Base class for purge operation implementations.
 */
public abstract class AbstractPurgeOperation extends Operation<OperationProgress>
{
    protected AbstractPurgeOperation(boolean isStateChanging)
    {
        super(isStateChanging);
        // Set after the base constructor runs, so each purge subclass is cancelable without
        // setting the flag itself.
        _isCancelable = true;
    }

    abstract long getBytesPurged();
    abstract Purgeable getPurgeable();
}
