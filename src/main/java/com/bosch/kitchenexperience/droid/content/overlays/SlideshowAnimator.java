/*
 * Switches which view of a multi-state overlay is shown, either at once or by running both views'
 * alpha animations together in an AnimatorSet from the injected factory. The end listener hides
 * the outgoing view and puts both alphas back to 1, so every later call starts from fully opaque
 * views. onEnd is the only completion signal callers get, and it runs on both paths.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Cross-fades a multi-state overlay from one state view to the next.
 */
@Singleton
public class SlideshowAnimator
{
    private final AnimatorSetFactory _animatorSetFactory;

    @Inject
    public SlideshowAnimator(AnimatorSetFactory animatorSetFactory)
    {
        _animatorSetFactory = animatorSetFactory;
    }

    /**
     * Shows to and hides from (either may be null) over durationMs; with 0 the change is immediate.
     * onEnd runs on the UI thread once the change is complete, also when the animation is cancelled.
     * Returns the running animation, or null for an immediate change.
     */
    public AnimatorSet animateStateChange(final View from, final View to, int durationMs, final Runnable onEnd)
    {
        // The incoming view is made visible before either branch, so the fade-in starts on a shown
        // view and an immediate switch shows it too.
        if (to != null)
        {
            to.setVisibility(View.VISIBLE);
        }

        // Animating needs both views. With one missing or a duration of 0 or less, the switch is
        // immediate. Example: from=null, to=A, 300 ms gives A visible at alpha 1, onEnd run
        // synchronously, and null returned.
        if (durationMs <= 0 || from == null || to == null)
        {
            // Hiding from when it is the same view as to would hide the view just shown.
            if (from != null && from != to)
            {
                from.setVisibility(View.INVISIBLE);
            }
            if (to != null)
            {
                // Sets full alpha whatever alpha the view had, so the shown view is opaque.
                to.setAlpha(1f);
            }
            if (onEnd != null)
            {
                onEnd.run();
            }
            return null;
        }

        final AnimatorSet animatorSet = _animatorSetFactory.createAnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(to, View.ALPHA, 0f, 1f), ObjectAnimator.ofFloat(from, View.ALPHA, 1f, 0f));
        animatorSet.setDuration(durationMs);
        animatorSet.addListener(new AnimatorListenerAdapter()
        {
            // Android calls onAnimationEnd after onAnimationCancel, and onAnimationCancel here
            // also calls it, so this flag keeps the cleanup and onEnd to one run.
            private boolean _ended = false;

            @Override
            public void onAnimationCancel(Animator animation)
            {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (_ended)
                {
                    return;
                }
                _ended = true;
                from.setVisibility(View.INVISIBLE);
                // The hidden view's alpha goes back to 1, so the next time it is shown it is not
                // transparent.
                from.setAlpha(1f);
                to.setAlpha(1f);
                if (onEnd != null)
                {
                    onEnd.run();
                }
            }
        });
        animatorSet.start();
        return animatorSet;
    }
}
