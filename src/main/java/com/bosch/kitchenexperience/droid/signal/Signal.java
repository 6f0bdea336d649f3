package com.bosch.kitchenexperience.droid.signal;

/**
 * A signal provides an event mechanism to its listeners whenever a specific
 * event occurs.
 * 
 *
 * @param <T> the data type the signal event supports.
 */
public interface Signal<T>
{
	/**
	 * A signal handler listens for signals on the declared type of signal it
	 * is registered with.
	 * 
	 *
	 * @param <T> the data type of the event
	 */
	public interface Handler<T>
	{
		/**
		 * Called on event dispatch whenever an event is triggered.
		 * 
		 * @param data the data of the event
		 */
		public void onDispatch(T data);
	}

    /**
     * Registers a handler that stays until removed.
     */
    public void add(Handler<T> handler);

    /**
     * Registers a handler that is dropped after the next dispatch.
     */
    public void addOnce(Handler<T> handler);

    public void remove(Handler<T> handler);

    public void removeAll();
}
