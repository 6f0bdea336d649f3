/*
 * Wraps AnimatorSet construction in an instance method that returns a new set on every call.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.animation.AnimatorSet;

public class AnimatorSetFactory
{
    /**
     * @return A new {@link AnimatorSet}.
     */
    public AnimatorSet createAnimatorSet()
    {
        return new AnimatorSet();
    }
}
