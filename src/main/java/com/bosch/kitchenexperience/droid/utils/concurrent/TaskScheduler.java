package com.bosch.kitchenexperience.droid.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * This scheduler implements a simple queued and restricted scheduler using generic queue implementations. Tasks can be added, cancelled, paused and resumed
 * in a thread-safe implementation.
 * 
 * 
 * @param <T>
 */
public class TaskScheduler<T extends Runnable>
{
    private final TaskQueue<T> _queue;
    
    private final Set<T> _runningTasks = new LinkedHashSet<T>();
    
    private final Executor _executor;
    
    private boolean _isPaused = false;
    
    private final int _maxSimultaneousTasks;

    /**
     * Keyed by the task itself, so two equal tasks share one entry and a second schedule replaces
     * the first wrapper.
     */
    private Map<T, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<T, ListenableFuture<Void>>();
    
    /**
     * Creates a new {@link TaskScheduler} using the given queue.
     * 
     * @param executor
     *            the executor to use for running the tasks in {@link #schedule(Runnable)}.
     * 
     * @param queue
     *            the queue from which the next task is polled when a running slot becomes free.
     * 
     * @param maxSimultaneousTasks
     *            the maximum number of tasks to be scheduled. Additional tasks will be queued.
     */
    public TaskScheduler(Executor executor, TaskQueue<T> queue, int maxSimultaneousTasks)
    {
        if (maxSimultaneousTasks < 1)
        {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        _executor = executor;
        _queue = queue;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }
    
    /**
     * Schedules a new task for running, or adds it to the queue if there is no more available running 'slots'.
     * 
     * @param runnable
     *            the task to run.
     */
    public synchronized void schedule(final T runnable)
    {
        // While paused, new tasks are queued even if there is free capacity.
        if (hasCapacityToRun() && !_isPaused)
        {
            final ListenableFutureTask<Void> wrapper = wrap(runnable);
            // Registered before execute so a task that finishes at once still finds its entry in
            // onTaskComplete.
            _taskToWrapper.put(runnable, wrapper);
            _runningTasks.add(runnable);
            _executor.execute(wrapper);
        }
        else
        {
            _queue.add(runnable);
        }
    }
    
    /**
     * (Re-)starts the queued task scheduling.
     */
    public synchronized void resume()
    {
        if (_isPaused)
        {
            _isPaused = false;
            if (hasCapacityToRun())
            {
                runNextTask();
            }
        }
    }
    
    /**
     * Pauses the queued task scheduling. Running tasks are allowed to terminate.
     */
    public synchronized void pause()
    {
        _isPaused = true;
    }
    
    /**
     * Returns if this instance is paused or not
     * 
     * @return {@code true} if this scheduler is paused
     */
    public synchronized boolean isPaused()
    {
        return _isPaused;
    }

    /**
     * Cancels the specified task.
     *
     * @param runnable the task to cancel
     */
    public synchronized void cancel(Runnable runnable)
    {
        ListenableFuture<Void> future = _taskToWrapper.get(runnable);
        if (future != null)
        {
            // A cancelled future still fires its listener, so the slot is freed and the next task
            // started through onTaskComplete.
            future.cancel(true);
        }
    }

    /**
     * Clears the set of all currently running tasks. Queued task scheduling is unaffected.
     */
    public synchronized void clearRunningTasks()
    {
        // Tasks still executing keep running but no longer count against capacity; their later
        // completion removes nothing.
        for (T runnable : _runningTasks)
        {
            _taskToWrapper.remove(runnable);
        }
        _runningTasks.clear();
        // Starts only one queued task even though several slots may have become free.
        runNextTask();
    }

    /**
     * Returns the set of all currently running tasks.
     * 
     * @return the set of all currently running tasks.
     */
    public synchronized Set<T> getRunningTasks()
    {
        return new LinkedHashSet<T>(_runningTasks);
    }
    
    synchronized boolean hasCapacityToRun()
    {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }
    
    private synchronized void onTaskComplete(Runnable runnable)
    {
        _taskToWrapper.remove(runnable);
        _runningTasks.remove(runnable);
        runNextTask();
    }
    
    private synchronized ListenableFutureTask<Void> wrap(final Runnable runnable)
    {
        ListenableFutureTask<Void> futureTask = ListenableFutureTask.create(runnable, null);
        futureTask.addListener(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the thread that completed the future and takes the scheduler lock there.
                onTaskComplete(runnable);
            }
        }, MoreExecutors.directExecutor());
        return futureTask;
    }
    
    private synchronized void runNextTask()
    {
        if (!_isPaused)
        {
            T runnable = _queue.poll();
            if (runnable != null)
            {
                schedule(runnable);
            }
        }
    }
}
