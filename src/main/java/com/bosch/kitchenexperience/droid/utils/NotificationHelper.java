/*
 * Singleton that looks up the system NotificationManager once from the application context at
 * construction and keeps it in a private field.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.app.NotificationManager;
import android.content.Context;

import com.bosch.kitchenexperience.droid.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationHelper
{

	private NotificationManager _notificationManager;

	@Inject
	public NotificationHelper()
	{
		_notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
