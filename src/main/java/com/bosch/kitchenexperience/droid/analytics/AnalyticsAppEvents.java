package com.bosch.kitchenexperience.droid.analytics;

import android.app.Activity;
import android.content.Context;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.analytics.metrics.AppMetrics;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.ActivityLifecycleService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class listens on app's entry and exits to dispatch analytics data
 * <p>
 * This class takes care of managing what events, such as startup, resumed and paused/backgrounded,
 * should be reported to analytics and when.
 */
@Singleton
public class AnalyticsAppEvents
{
    /**
     * Filled by the constructor's own inject call on the application graph, so these are set
     * before the constructor body reads them.
     */
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject AnalyticsTracker _tracker;
    @Inject SettingsService _settingsService;
    private final AppMetrics _appMetrics;
    private final List<String> _startedActivities;

    // this flag is set to true when the app is launched. it is set to false when the first
    // start/resume occurs. this distinguishes just the initial start from other occurrences
    private final AtomicBoolean _shouldDispatchStartupEvent = new AtomicBoolean(true);

    // flag is set to false after the first request to set a context. this prevents
    // subsequent set context requests from being dispatched.
    private final AtomicBoolean _needsContext = new AtomicBoolean(true);

    // set when this launch should be reported as an install
    private boolean _needsInstall = false;

    @Inject
    public AnalyticsAppEvents()
    {
        // Must run first: the settings service and lifecycle service used below are null until
        // this injection completes.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _appMetrics = new AppMetrics(_settingsService.getProjectId());
        _startedActivities = new LinkedList<>();

        // register handlers for the activity lifecycle signals
        _activityLifecycleService.getActivityStartedSignal().add(_activityStartResumeHandler);
        // Start and resume share one handler, so a single activity adds its class name twice to
        // the started list.
        _activityLifecycleService.getActivityResumedSignal().add(_activityStartResumeHandler);
        // Pause and stop share one handler, so each pause or stop removes one matching entry; the
        // app counts as backgrounded only when every entry is gone.
        _activityLifecycleService.getActivityPausedSignal().add(_activityPauseStopHandler);
        _activityLifecycleService.getActivityStoppedSignal().add(_activityPauseStopHandler);
    }

    /**
     * This method should be called after every activity is created to update the analytics
     * context. However, the call is safely ignored after the first time.
     */
    public void activityCreated(Context applicationContext)
    {
        // getAndSet makes the launch tracking happen once even if activities are created
        // concurrently; every later call returns false and does nothing.
        if (_needsContext.getAndSet(false))
        {
            _tracker.trackApplicationLaunched(applicationContext);
        }
    }

    /**
     * Call this to mark that this is the first time this app has been launched.
     */
    public void trackInstall()
    {
        // Plain field with no synchronization; it is read and cleared under the started-activities
        // lock, so set it before the first activity starts to have the install reported.
        _needsInstall = true;
    }

    /**
     * Start a new session if this activity is coming from background state
     */
    private final Signal.Handler<Activity> _activityStartResumeHandler = new Signal.Handler<Activity>()
    {
        // Runs for both start and resume signals of every activity.
        @Override
        public void onDispatch(Activity activity)
        {
            // The tracker hears every start and resume, before and independent of the startup
            // bookkeeping below.
            _tracker.onActivityResume(activity);

            // The lock keeps adding a name and reading the startup flag atomic with the removal
            // and reset done by the pause/stop handler.
            synchronized (_startedActivities)
            {
                // Duplicates are kept on purpose by the list: one entry per start or resume,
                // matched by one removal per pause or stop.
                _startedActivities.add(activity.getLocalClassName());

                // if this is the first Activity starting, send start events
                if (_shouldDispatchStartupEvent.getAndSet(false))
                {
                    // One metrics map is shared by the install and startup actions sent below.
                    Map<String, Object> stateObject = _appMetrics.getMapForObject();

                    // if we are installing
                    if (_needsInstall)
                    {
                        // send install message
                        _tracker.trackAction("AppInstall", stateObject);
                        // Cleared so later returns from background report only a startup, not
                        // another install.
                        _needsInstall = false;
                    }

                    // send startup message
                    _tracker.trackAction("AppStartup", stateObject);
                }
            }
        }
    };

    /**
     * Send a pause event for this client only if there are no other clients
     * that are not paused
     */
    private final Signal.Handler<Activity> _activityPauseStopHandler = new Signal.Handler<Activity>()
    {
        // Runs for both pause and stop signals of every activity.
        @Override
        public void onDispatch(Activity activity)
        {
            _tracker.onActivityPause();

            // Same lock as the start/resume handler, so an empty list and the startup-flag reset
            // are seen together.
            synchronized (_startedActivities)
            {
                // Removes only the first entry with this class name; removing a name that is not
                // present leaves the list unchanged.
                _startedActivities.remove(activity.getLocalClassName());

                // Empty list means no activity remains started or resumed; resetting the flag
                // makes the next start send AppStartup again.
                if (_startedActivities.size() == 0)
                {
                    // reset the startup flag
                    _shouldDispatchStartupEvent.set(true);

                    // build app metrics object
                    Map<String, Object> stateObject = _appMetrics.getMapForObject();

                    // track that the app has been paused/backgrounded
                    _tracker.trackAction("AppSentToBackground", stateObject);
                }
            }
        }
    };
};
