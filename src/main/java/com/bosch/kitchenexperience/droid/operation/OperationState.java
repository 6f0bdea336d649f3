package com.bosch.kitchenexperience.droid.operation;

/**
 * Enum describing the possible states of an Operation
 */
public enum OperationState
{
    /**
     * Lists every state an operation can be in; OperationList treats only FAILED as failure.
     */
    INITIALIZED,
    PAUSED,
    ACTIVE,
    COMPLETED,
    FAILED,
    CANCELLED;
}
