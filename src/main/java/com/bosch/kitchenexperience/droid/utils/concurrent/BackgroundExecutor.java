/*
 * Runs submitted tasks on a cached thread pool whose threads are named
 * BackgroundExecutor-Thread-N. execute only forwards to that pool, which starts new threads as
 * needed and reuses idle ones.
 */
package com.bosch.kitchenexperience.droid.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A singleton wrapper for the cached thread pool instance.
 * 
 *
 */
@Singleton
public class BackgroundExecutor implements Executor
{
    private Executor _instance;
    
    @Inject
    public BackgroundExecutor()
    {
        _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));
    }
    
    @Override
    public void execute(Runnable command)
    {
        _instance.execute(command);
    }
}
