package com.bosch.kitchenexperience.droid.content.overlays.binding;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BindingsFactory {
    /**
     * Dagger's generated adapter calls this constructor directly.
     */
    @Inject
    /**
     * Constructor must not be private so Dagger has access to a default constructor
     */
    public BindingsFactory() {
        // No-op
    }

    /**
     * @param executor              the task executor service
     * @param maxSimultaneousTasks  the max number of concurrent tasks
     * @return                      a {@link com.bosch.kitchenexperience.droid.content.overlays.binding.OverlayActionTaskScheduler} instance
     */
    OverlayActionTaskScheduler getOverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        // Each call builds a new scheduler; instances are not shared through this factory.
        return new OverlayActionTaskScheduler(executor, maxSimultaneousTasks);
    }
}
