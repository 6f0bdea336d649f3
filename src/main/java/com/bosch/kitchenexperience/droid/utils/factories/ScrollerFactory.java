/*
 * Hands out a new OverScroller for the given context on each call, from one shared injectable
 * instance.
 */
package com.bosch.kitchenexperience.droid.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScrollerFactory
{
	@Inject
	public ScrollerFactory()
	{
	}
	
	public OverScroller createOverScroller(Context context)
	{
		return new OverScroller(context);
	}
}
