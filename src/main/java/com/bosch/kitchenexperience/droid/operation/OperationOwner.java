package com.bosch.kitchenexperience.droid.operation;

import com.bosch.kitchenexperience.droid.utils.KeyValidator;

/**
 * Interface to be used by objects that do not contain ModelObjects but have operations that
 * contribute to their state
 */
public interface OperationOwner extends KeyValidator
{
    /**
     * Returns the one operation currently allowed to change this owner's state, or null when there
     * is none.
     */
    public Operation<?> getCurrentStateChangingOperation();

    /**
     * This method will be called when an Operation is added to the list of
     * {@link Operation Operations} that have modified its state.
     *
     * @param op The Operation to add
     */
    public void registerOperation(Operation<?> op);

    /**
     * This method will be called when an Operation has finished modifying this owner's state.
     *
     * @param op The Operation to remove
     */
    public void operationComplete(Operation<?> op);
}
