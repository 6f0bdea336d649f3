/*
 * Runs overlay action tasks on a given executor while capping how many run at once, and queues the
 * rest in FIFO order. Each started task is wrapped in a ListenableFutureTask whose completion
 * listener frees its slot and starts the next queued task. Tasks carry an id and event type so
 * callers can cancel queued and running ones by id, by id and event, or all at once. All state is
 * guarded by the scheduler's own lock.
 */
package com.bosch.kitchenexperience.droid.content.overlays.binding;

import com.bosch.kitchenexperience.droid.articlemodel.OnEventOverlayBinding;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Schedules calls to associates while throttling the amount of concurrent calls.
 */
class OverlayActionTaskScheduler 
{
	private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<QueuedRunnable>();
	/**
	 * Holds the caller's Runnables that have started and not yet finished or been cancelled; its
	 * size is checked against the limit.
	 */
	private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
	private boolean _isPaused = false;
	// need to keep track of Wrappers as well for cancelation
	private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();
	
	// max # of action calls allowed to run at the same time
	private final int _maxSimultaneousTasks;
	private final Executor _executor;
	
	public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks)
	{
		// A limit below 1, such as 0, would leave every task queued forever, so it is rejected.
		if (maxSimultaneousTasks < 1) {
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}
		_executor = executor;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}

	/**
	 * Submits the runnable for execution immediately if we're within the quota and not paused or queues it for future execution.
	 */
	public synchronized void schedule(Runnable task, String id, OnEventOverlayBinding.Type event) {
		

		if (hasCapacityToRun() && !_isPaused) 
		{
			Wrapper wrapper = wrap(task, id, event);
			_runnableToWrapper.put(task, wrapper);
			_runningTasks.add(task);
			// The future is executed rather than the raw task, so its completion listener frees
			// the slot.
			_executor.execute(wrapper.task);
		} 
		else if (!_queue.offer(new QueuedRunnable(task, id, event))) 
		{
			DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
		}
	}
	
	/**
	 * Cancels all queued and running calls for a given ID.
	 */
	public synchronized void cancelTasksById(String id) 
	{
		Iterator<QueuedRunnable> queueIterator = _queue.iterator();
		while (queueIterator.hasNext()) 
		{
			QueuedRunnable runnable = queueIterator.next();
			// Queued ids must be non-null, since equals is called on them.
			if (runnable.id.equals(id)) {
				queueIterator.remove();
			}
		}
		
		// Iterates a copy because each cancel fires the completion listener on this thread, which
		// may start a queued task and add it to the running set.
		Iterator<Runnable> runningIterator = new ArrayList<Runnable>(_runningTasks).iterator();
		while (runningIterator.hasNext()) 
		{
			Runnable task = runningIterator.next();
			Wrapper wrapper =_runnableToWrapper.get(task);
			if (wrapper != null && wrapper.id.equals(id)) 
			{
				_runnableToWrapper.remove(task);
				_runningTasks.remove(task);
				wrapper.cancel();
			}
		}
	}
	
	/**
	 * Cancels all queued and running calls for a combination of ID and Event type.
	 */
	public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type event) {
		Iterator<QueuedRunnable> queueIterator = _queue.iterator();
		while (queueIterator.hasNext()) {
			QueuedRunnable runnable = queueIterator.next();
			if (runnable.id.equals(id) && runnable.event == event) {
				queueIterator.remove();
			}
		}
		Iterator<Runnable> runningIterator = new ArrayList<Runnable>(_runningTasks).iterator();
		while (runningIterator.hasNext()) {
			Runnable task = runningIterator.next();
			Wrapper wrapper =_runnableToWrapper.get(task);
			if (wrapper != null && wrapper.id.equals(id) && wrapper.event == event) {
				_runnableToWrapper.remove(task);
				_runningTasks.remove(task);
				wrapper.cancel();
			}
		}
	}
	
	/**
	 * Cancels all queued and running calls.
	 */
	public synchronized void cancelAll() 
	{
		// Clearing the queue first keeps the listener fired by each cancel from starting queued
		// tasks; the entry is removed before cancelling, so the listener's own removal does not
		// disturb this iteration.
		_queue.clear();
		Iterator<Runnable> runningIterator =_runningTasks.iterator();
		while (runningIterator.hasNext()) 
		{
			Wrapper wrapper =_runnableToWrapper.get(runningIterator.next());
			runningIterator.remove();
			if (wrapper != null) 
			{
				wrapper.cancel();
			}
		}
		_runnableToWrapper.clear();
	}
	
	private synchronized boolean hasCapacityToRun() {
		// Example: with a limit of 2 and two running tasks, 2 < 2 is false, so a third task is
		// queued.
		return _runningTasks.size() < _maxSimultaneousTasks;
	}
	
	private synchronized void onTaskComplete(Runnable task, String id) {
		_runnableToWrapper.remove(task);
		_runningTasks.remove(task);
		// Each finished or cancelled task frees one slot and pulls at most one queued task.
		runNextTask();
	}
	
	private synchronized Wrapper wrap(final Runnable task, final String id, final OnEventOverlayBinding.Type event) {
		ListenableFutureTask<Void> listenableTask = ListenableFutureTask.create(task, null);
		listenableTask.addListener(new Runnable() {
			@Override
			public void run() {
				onTaskComplete(task, id);
			}
		}, MoreExecutors.directExecutor());
		
		return new Wrapper(listenableTask, id, event);
	}

	private synchronized void runNextTask() {
		if (!_isPaused) {
			QueuedRunnable task = _queue.poll();
			if (task != null) {
				// schedule rechecks capacity, so the task either takes the slot just freed or
				// returns to the tail of the queue.
				this.schedule(task.runnable, task.id, task.event);
			}
		}
	}
	
	private static final class QueuedRunnable {
		final Runnable runnable;
		final String id;
		final OnEventOverlayBinding.Type event;
		
		QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
			this.runnable = runnable;
			this.id = id;
			this.event = event;
		}
	} 
	
	private static final class Wrapper {
		final ListenableFutureTask<Void> task;
    	final String id;
    	final OnEventOverlayBinding.Type event;
    	
    	Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event) {
    		this.task = task;
    		this.id = id;
    		this.event = event;
    	}
    	
    	void cancel() {
    		// Passing true interrupts the task's thread if it is running, and a task not yet
    		// started never runs; either way the listener fires.
    		task.cancel(true);
    	}
	};
}
