package com.bosch.kitchenexperience.droid.operation;

/**
 * Creates the Operation for a request queued through {@link OperationManager#requestOperation}.
 */
public interface OperationCreator
{
    /**
     * Creates a new, unstarted Operation.
     *
     * @return the Operation, or null when there is nothing to do
     */
    Operation create();

    /**
     * Describes the request in log messages.
     */
    String getStringForLogging();
}
