package com.bosch.kitchenexperience.droid.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A singleton wrapper for a thread pool instance to be used for all network related operations.
 * 
 */
@Singleton
public class NetworkExecutor implements Executor
{
    private ThreadPoolExecutor _instance;
    
    @Inject
    public NetworkExecutor()
    {
        // With an unbounded queue the pool never grows past five threads; extra tasks wait in the
        // queue.
        _instance = new ThreadPoolExecutor(5, 5, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), ThreadUtils.getNamedThreadFactory("NetworkExecutor"));
        // Lets even the five core threads die after one idle second, so an idle app keeps no
        // network threads.
        _instance.allowCoreThreadTimeOut(true);
    }
    
    @Override
    public void execute(Runnable command)
    {
        _instance.execute(command);
    }
}
