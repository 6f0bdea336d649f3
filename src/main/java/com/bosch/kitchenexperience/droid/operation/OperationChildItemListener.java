package com.bosch.kitchenexperience.droid.operation;

/**
 * Listener for state changes of the child Operations run by an {@link OperationList} or an
 * {@link OperationBucket}.
 */
public interface OperationChildItemListener
{
    /**
     * Called when a child Operation changes state, and once with the current state of each running
     * child when the listener is added.
     *
     * @param operation The child Operation
     * @param state     The state of the child at the time of the call
     */
    void onOperationChildItemStateChange(Operation<OperationProgress> operation, OperationState state);
}
