/*
 * Wraps a TaskScheduler with a priority queue. schedule records each waiting task's priority and a
 * sequence number in a shared map, the queue's comparator orders tasks by that map, and the inner
 * TaskQueue adapter removes a task's entry when the scheduler polls it to run. An entry therefore
 * exists only while a task waits, and schedule uses that to choose between reprioritising a
 * waiting task and handing a new one to the scheduler.
 */
package com.bosch.kitchenexperience.droid.utils.concurrent;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * A {@link TaskScheduler} whose waiting tasks run smallest priority first, and in the order they
 * were scheduled when priorities are equal. Scheduling a task that is still waiting again moves it
 * to its new priority; a task that is already running is left alone.
 *
 * @param <P> the priority of a task
 * @param <T> the tasks to run
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>, T extends Runnable>
{
    private static final int INITIAL_QUEUE_CAPACITY = 16;

    /**
     * The priority and scheduling order of a waiting task.
     */
    private static final class QueuedPriority<P>
    {
        final P priority;
        final long order;

        QueuedPriority(P priority, long order)
        {
            this.priority = priority;
            this.order = order;
        }
    }

    /**
     * Holds an entry for each waiting task only. The queue's comparator reads it from whichever
     * thread polls, so it is concurrent.
     */
    private final Map<Runnable, QueuedPriority<P>> _priorities = new ConcurrentHashMap<Runnable, QueuedPriority<P>>();
    /**
     * Sequence number given to each scheduling call; it breaks ties between equal priorities,
     * first scheduled first, and is only changed inside the synchronized schedule.
     */
    private long _nextOrder = 0;

    private final PrioritizedTaskQueue<T> _queue = new PrioritizedTaskQueue<T>(INITIAL_QUEUE_CAPACITY, new Comparator<Runnable>()
    {
        @Override
        public int compare(Runnable first, Runnable second)
        {
            QueuedPriority<P> firstPriority = _priorities.get(first);
            QueuedPriority<P> secondPriority = _priorities.get(second);
            // Both entries must be present: schedule always puts the entry before the task enters
            // the queue. Example: equal priorities with orders 7 and 3 give 1 from the order step,
            // so the second task sorts first.
            int result = firstPriority.priority.compareTo(secondPriority.priority);
            if (result == 0)
            {
                result = firstPriority.order < secondPriority.order ? -1 : (firstPriority.order == secondPriority.order ? 0 : 1);
            }
            return result;
        }
    });

    /**
     * Drops a task's priority once the scheduler takes it from the queue to run it.
     */
    private final TaskQueue<T> _taskQueue = new TaskQueue<T>()
    {
        @Override
        public boolean add(T task)
        {
            return _queue.add(task);
        }

        @Override
        public T poll()
        {
            T task = _queue.poll();
            if (task != null)
            {
                _priorities.remove(task);
            }
            return task;
        }
    };

    private final TaskScheduler<T> _scheduler;

    /**
     * The executor is only stored here; it is first used when a task is scheduled.
     *
     * @param executor             the executor that runs the tasks
     * @param maxSimultaneousTasks the maximum number of tasks running at once
     */
    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks)
    {
        this._scheduler = new TaskScheduler<T>(executor, this._taskQueue, maxSimultaneousTasks);
    }

    /**
     * Runs the task when a slot is free, or queues it by priority. A task already waiting is moved
     * to the new priority.
     *
     * @param task     the task to run
     * @param priority its priority; smaller runs first
     */
    public synchronized void schedule(T task, P priority)
    {
        // Removing and re-adding is what moves a waiting task; the re-added entry also takes a
        // fresh order number, so it follows tasks already waiting at the same priority.
        if (this._queue.remove(task))
        {
            this._priorities.put(task, new QueuedPriority<P>(priority, this._nextOrder++));
            this._queue.add(task);
        }
        else if (!this._scheduler.getRunningTasks().contains(task))
        {
            this._priorities.put(task, new QueuedPriority<P>(priority, this._nextOrder++));
            this._scheduler.schedule(task);
            if (!this._queue.contains(task))
            {
                // It went straight to a free slot.
                this._priorities.remove(task);
            }
        }
    }
}
