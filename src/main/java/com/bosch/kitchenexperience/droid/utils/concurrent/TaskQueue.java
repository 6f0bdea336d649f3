package com.bosch.kitchenexperience.droid.utils.concurrent;

/**
 * A simple interface for task queues, which are required to extend {@link Runnable}.
 * 
 * 
 * @param <T>
 *            the tasks contained in the queue, which are required to extend {@link Runnable}.
 */
public interface TaskQueue<T extends Runnable>
{
    /**
     * Only these two operations are used by TaskScheduler.
     */
    public boolean add(T task);

    public T poll();
}
