// Stand-in for the New Relic agent's ApplicationStateMonitor (android-agent, not served by any
// registry), written from placeholder/SdcardBrowserFragment: it counts the screens started and
// not yet stopped; the app is in the foreground while the count is above zero.
package com.newrelic.agent.android.background;

import java.util.concurrent.atomic.AtomicInteger;

public class ApplicationStateMonitor
{
    private static final ApplicationStateMonitor INSTANCE = new ApplicationStateMonitor();

    private final AtomicInteger _startedScreens = new AtomicInteger();

    public static ApplicationStateMonitor getInstance()
    {
        return INSTANCE;
    }

    public void activityStarted()
    {
        _startedScreens.incrementAndGet();
    }

    public void activityStopped()
    {
        _startedScreens.decrementAndGet();
    }

    public boolean isForegrounded()
    {
        return _startedScreens.get() > 0;
    }
}
