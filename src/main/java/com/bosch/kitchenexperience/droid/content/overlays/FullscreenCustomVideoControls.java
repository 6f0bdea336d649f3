/*
 * Subclasses CustomVideoControls only to set the fullscreen state to YES right after the parent
 * constructor has run.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The video controls of the fullscreen video screen: they start out showing the collapse button.
 */
public class FullscreenCustomVideoControls extends CustomVideoControls
{
    public FullscreenCustomVideoControls(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        setFullscreenState(FullscreenState.YES);
    }
}
