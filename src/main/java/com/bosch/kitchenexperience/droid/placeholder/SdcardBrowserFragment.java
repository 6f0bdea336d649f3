/*
 * A fragment with no content of its own that reports its start and stop to New Relic's
 * ApplicationStateMonitor as activity start and stop events, so the monitor counts it like an
 * activity.
 */
package com.bosch.kitchenexperience.droid.placeholder;

import android.support.v4.app.Fragment;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class SdcardBrowserFragment extends Fragment implements TraceFieldInterface {

    @Override
    public void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

}
