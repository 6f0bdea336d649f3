/*
 * Checks the order in which PrioritizedTaskScheduler lets tasks run. The executor here only queues
 * commands, so the test decides when each one runs and records the names in _ran. This exposes the
 * ordering by priority, the handling of ties and the effect of rescheduling.
 */
package com.bosch.kitchenexperience.droid.utils.concurrent;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class PrioritizedTaskSchedulerTest
{
    /**
     * Runs what it is given only when the test says so, one task at a time.
     */
    private final LinkedList<Runnable> _submitted = new LinkedList<Runnable>();
    /**
     * Only queues each command; the loop in the test decides when it runs.
     */
    private final Executor _executor = new Executor()
    {
        @Override
        public void execute(Runnable command)
        {
            _submitted.add(command);
        }
    };
    private final List<String> _ran = new ArrayList<String>();

    private Runnable task(final String name)
    {
        // toString gives the name, so a task reads by its name wherever it is printed.
        return new Runnable()
        {
            @Override
            public void run()
            {
                _ran.add(name);
            }

            @Override
            public String toString()
            {
                return name;
            }
        };
    }

    @Test
    public void waitingTasksRunSmallestPriorityFirstAndRescheduleMovesThem()
    {
        PrioritizedTaskScheduler<Integer, Runnable> scheduler = new PrioritizedTaskScheduler<Integer, Runnable>(_executor, 1);
        Runnable running = task("running");
        Runnable late = task("late");
        Runnable middle = task("middle");
        Runnable tiedFirst = task("tiedFirst");
        Runnable tiedSecond = task("tiedSecond");

        // running is expected to run first despite the largest priority, 9, because it is
        // scheduled before any other task exists.
        scheduler.schedule(running, 9);
        scheduler.schedule(late, 5);
        scheduler.schedule(middle, 3);
        // tiedFirst and tiedSecond share priority 4 and are expected to run in the order they were
        // scheduled.
        scheduler.schedule(tiedFirst, 4);
        scheduler.schedule(tiedSecond, 4);
        // Moving a waiting task ahead of all others; the running one is left where it is.
        scheduler.schedule(late, 1);
        scheduler.schedule(running, 0);

        // Tasks the scheduler submits while this loop runs join the end of the queue, so the loop
        // goes on until nothing more arrives.
        while (!_submitted.isEmpty())
        {
            _submitted.removeFirst().run();
        }

        assertEquals(Arrays.asList("running", "late", "middle", "tiedFirst", "tiedSecond"), _ran);
    }
}
