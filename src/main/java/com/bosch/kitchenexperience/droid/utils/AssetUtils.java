/*
 * Singleton that keeps the Context passed in through constructor injection.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils
{
	private Context		_context;

	@Inject
	public AssetUtils(Context context)
	{
		this._context = context;
	}
}
