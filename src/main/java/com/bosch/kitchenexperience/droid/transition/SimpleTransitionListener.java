/*
 * Each of the five TransitionListener callbacks does nothing here and keeps no state. A subclass
 * that overrides only onTransitionEnd therefore still is a complete listener.
 */
package com.bosch.kitchenexperience.droid.transition;

import android.transition.Transition;

/**
 * A {@link Transition.TransitionListener} with empty callbacks, so that users override only the
 * ones they need.
 */
public class SimpleTransitionListener implements Transition.TransitionListener {

    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
    }

    @Override
    public void onTransitionCancel(Transition transition) {
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
