/*
 * Pairs an event's data payload with the object that sent it.
 */
package com.bosch.kitchenexperience.droid.signal;

public class SignalMessage<T>
{
	private T _data;
	private Object _sender;

	public SignalMessage(T data, Object sender)
	{
		_data = data;
		_sender = sender;
	}

	public Object getSender()
	{
		return _sender;
	}
}
