package com.bosch.kitchenexperience.droid.utils.concurrent;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * A {@link PriorityBlockingQueue} that implements the {@link TaskQueue} interface. 
 * 
 * 
 * @param <T>
 *            the tasks contained in the queue, which are required to extend {@link Runnable}.
 */
public class PrioritizedTaskQueue<T extends Runnable> extends PriorityBlockingQueue<T> implements TaskQueue<T>
{
    private static final long serialVersionUID = 6380105380615106434L;
    
    /**
     * Initializes the priority queue with the given comparator concrete task comparators should implement.
     * 
     * @param priorityQueueInitialCapacity
     *            initial capacity of the queue
     * @param priorityComparator
     *            prioritization criteria for tasks
     */
    public PrioritizedTaskQueue(int priorityQueueInitialCapacity, Comparator<Runnable> priorityComparator)
    {
        // The queue grows beyond the initial capacity as needed; the capacity only sizes the first
        // array.
        super(priorityQueueInitialCapacity, priorityComparator);
    }
}
