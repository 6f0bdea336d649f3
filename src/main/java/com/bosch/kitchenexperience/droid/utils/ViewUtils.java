package com.bosch.kitchenexperience.droid.utils;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance so callers can swap it out for tests of view handling.
 */
@Singleton
public class ViewUtils
{
    @Inject
    public ViewUtils()
    {
    }

    
    /**
     * Checks via {@link ViewCompat} whether the view is attached to a window.
     */
    public boolean isAttachedToWindow(View view)
    {
        return ViewCompat.isAttachedToWindow(view);
    }

    public void addView(ViewGroup container, View view)
    {
        container.addView(view);
    }
}
