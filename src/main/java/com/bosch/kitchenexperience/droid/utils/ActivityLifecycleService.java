package com.bosch.kitchenexperience.droid.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The activity lifecycle service provides callbacks to the following activity lifecycle methods:
 * <ul>
 * <li> onActivityCreated </li>
 * <li> onActivityStarted </li>
 * <li> onActivityResumed </li>
 * <li> onActivityPaused </li>
 * <li> onActivityStopped </li>
 * <li> onActivitySaveInstanceState </li>
 * <li> onActivityDestroyed </li>
 * </ul>
 */
@Singleton
public class ActivityLifecycleService {

    /**
     * A container class for providing an {@link Activity} and the associated activity {@link Bundle} to a method as a
     * single argument.
     */
    public static class ActivityBundle {
        /**
         * The instance of the related {@link Activity}.
         */
        public final Activity activity;
        
        /**
         * The related {@link Bundle} instance.
         */
        public final Bundle bundle;
        
        /**
         * Constructor of the {@link ActivityBundle}.
         * 
         * @param activity
         *            The related {@link Activity} instance.
         * @param bundle
         *            The related {@link Bundle} instance.
         */
        public ActivityBundle(Activity activity, Bundle bundle) {
            this.activity = activity;
            this.bundle = bundle;
        }
    }
    
    /**
     * Each lifecycle event has its own signal, so a listener for one event never receives another.
     */
    private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
    /**
     * Only dispatched, right after the resumed signal, so its listeners always run after every
     * resumed listener.
     */
    private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
    private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
    private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;
    
    @Inject
    public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory) {
        // Registering before the signals below are assigned is only harmless because the
        // constructor runs before any callback fires. A callback arriving earlier would find a
        // null field.
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());
        
        // setup the signals
        _activityCreatedSignal = signalFactory.<ActivityBundle> createSignal();
        _activityStartedSignal = signalFactory.<Activity> createSignal();
        _activityResumedSignal = signalFactory.<Activity> createSignal();
        _activityPostResumedSignal = signalFactory.<Activity> createSignal();
        _activityPausedSignal = signalFactory.<Activity> createSignal();
        _activityStoppedSignal = signalFactory.<Activity> createSignal();
        _activitySaveInstanceStateSignal = signalFactory.<ActivityBundle> createSignal();
        _activityDestroyedSignal = signalFactory.<Activity> createSignal();
    }

    /**
     * Gets the signal that is dispatched when an {@link Activity} was started.
     * 
     * @return
     *         The signal instance.
     */
    public Signal<Activity> getActivityStartedSignal() {
        // Returns the signal under its read-only type so callers can listen but not dispatch.
        return _activityStartedSignal;
    }
    
    /**
     * Gets the signal that is dispatched when an {@link Activity} was resumed.
     * 
     * @return
     *         The signal instance.
     */
    public Signal<Activity> getActivityResumedSignal() {
        return _activityResumedSignal;
    }
    
    /**
     * Gets the signal that is dispatched when an {@link Activity} was paused.
     * 
     * @return
     *         The signal instance.
     */
    public Signal<Activity> getActivityPausedSignal() {
        return _activityPausedSignal;
    }
    
    /**
     * Gets the signal that is dispatched when an {@link Activity} was stopped.
     * 
     * @return
     *         The signal instance.
     */
    public Signal<Activity> getActivityStoppedSignal() {
        return _activityStoppedSignal;
    }
    
    /**
     * The {@link ActivityLifecycleCallbackListener} listens on activity lifecycle changes and dispatches a signal if
     * one of these events occurred.
     */
    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {

        /**
         * Runs for every activity of the application, because the listener is registered on the
         * application object.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // The saved state is null on a first creation, so listeners must accept a null bundle.
            _activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            _activityStartedSignal.dispatch(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Order matters: all resumed listeners finish before the post-resumed signal fires for
            // the same activity.
            _activityResumedSignal.dispatch(activity);
            _activityPostResumedSignal.dispatch(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            _activityPausedSignal.dispatch(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            _activityStoppedSignal.dispatch(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // Wraps the activity and its outgoing state, so listeners can write into the same
            // bundle the framework will save.
            _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            _activityDestroyedSignal.dispatch(activity);
        }
        
    }
}
