/*
 * Signal message carrying the new value as data and keeping the old value.
 */
package com.bosch.kitchenexperience.droid.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T>
{
	private T _oldValue;

	public ChangeSignalMessage(T oldValue, T newValue, Object sender)
	{
		super(newValue, sender);
		_oldValue = oldValue;
	}
}
