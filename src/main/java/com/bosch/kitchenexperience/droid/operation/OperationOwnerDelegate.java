package com.bosch.kitchenexperience.droid.operation;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.collection.SignalingHashMap;
import com.bosch.kitchenexperience.droid.utils.KeyValidator;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;

import java.util.Map;

/**
 * Helper class to be used by objects implementing the {@link OperationOwner} interface.
 * This class doesn't own any ModelObjects, but it has operations that contribute to its state.
 */
public class OperationOwnerDelegate implements OperationOwner
{
    /**
     * Operations that change state get this key; it is replaced when that operation completes, so
     * the old key stops validating.
     */
    protected ModificationKey _modificationKey = new ModificationKey();

    private final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    // the direct parent of this object, if any, which is also asked to validate keys.
    protected KeyValidator _parentValidator = null;

    // The Operation that currently modifies State when run.
    private final Object _stateChangingOperationLock = new Object();
    private Operation _stateChangingOperation = null;

    public OperationOwnerDelegate(KeyValidator parentValidator)
    {
        this._parentValidator = parentValidator;
    }

    /**
     * @see KeyValidator#validateKey(ModificationKey)
     */
    @Override
    public synchronized boolean validateKey(ModificationKey key)
    {
        // Accepts only the exact key instance here or any key the parent chain accepts; equal but
        // distinct keys fail.
        return key == this._modificationKey || (this._parentValidator != null && this._parentValidator.validateKey(key));
    }

    public Map<String, Operation<?>> getCurrentOperations()
    {
        // The live map is returned, so callers see later registrations and removals.
        return this._currentOperations;
    }

    @Override
    public final Operation<?> getCurrentStateChangingOperation()
    {
        synchronized (this._stateChangingOperationLock)
        {
            return this._stateChangingOperation;
        }
    }

    public final void setCurrentStateChangingOperation(Operation<?> operation)
    {
        synchronized (this._stateChangingOperationLock)
        {
            // The change callback runs while the lock is held, so overrides should not block for
            // long.
            Operation oldValue = this._stateChangingOperation;
            this._stateChangingOperation = operation;

            // Call the handler method with the old and new value
            this.onStateChangingOperationChange(oldValue, this._stateChangingOperation);
        }
    }

    /**
     * @see OperationOwner#registerOperation(Operation)
     */
    @Override
    public final void registerOperation(Operation<?> op)
    {
        if (op.isStateChanging())
        {
            synchronized (this._stateChangingOperationLock)
            {
                // First, check to see if we have an operation registered.
                Operation<?> currentOp = this.getCurrentStateChangingOperation();

                // A second state-changing operation is refused unless it is the same object or has
                // the same ID.
                if (currentOp != null && !currentOp.equals(op) && !currentOp.getId().equals(op.getId()))
                {
                    DpsLog.d(DpsLogCategory.OPERATIONS, "Cannot add a StateChanging Operation %s@%s to %s@%s when one already exists. Existing operation: %s@%s", op.getClass().getSimpleName(),
                            Integer.toHexString(op.hashCode()), op._owner.getClass().getSimpleName(), Integer.toHexString(op._owner.hashCode()), currentOp.getClass().getSimpleName(), Integer.toHexString(currentOp.hashCode()));
                    throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists. Existing operation: " + currentOp);
                }

                // if we have a change in the StateChanging Operation, store the new one into _stateChangingOperation.
                if (currentOp != op)
                {
                    this.setCurrentStateChangingOperation(op);
                }

                // provide the Operation with this owner's modification key.
                op.provideKey(this._modificationKey);
            }
        }

        // add the incoming operation to the list of operations
        synchronized (this._currentOperations)
        {
            // An operation with a null ID is stored under the null key.
            this._currentOperations.put(op.getId(), op);
        }
    }

    @Override
    public void operationComplete(Operation<?> op)
    {
        synchronized (this._currentOperations)
        {
            this._currentOperations.remove(op.getId());
        }

        // if the Operation that completed was our state changing operation, clear it
        synchronized (this._stateChangingOperationLock)
        {
            // Compared by identity, so only the exact registered instance clears the
            // state-changing slot.
            if (this.getCurrentStateChangingOperation() == op)
            {
                // regenerate a modification key so the old one is no longer valid
                this._modificationKey = new ModificationKey();
                //  set our new state changing operation back to null
                this.setCurrentStateChangingOperation(null);
            }
        }
    }

    /**
     * This method is called when the current state changing operation is set to a new or old value or null.
     * Used by subclasses to add appropriate listeners, etc
     *
     * @param oldOperation old (previous) Operation
     * @param newOperation new (current) Operation
     */
    protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation)
    {
        // meant to be overridden
    }
}
