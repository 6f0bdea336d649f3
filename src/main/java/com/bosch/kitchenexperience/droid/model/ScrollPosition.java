package com.bosch.kitchenexperience.droid.model;

import java.io.Serializable;

/**
 * ScrollPosition is an abstract class used to represent whereabouts in a list the user is scrolled to, and what is currently visible within that window.
 */
public abstract class ScrollPosition implements Serializable
{
	/**
	 * The ID is fixed so that serialized scroll positions still deserialize after this class
	 * changes.
	 */
	private static final long serialVersionUID = 4329997409106173755L;

	public abstract boolean isValid();
	
	public abstract boolean equalsIntervalIndexWindow(ScrollPosition other);
	
	/**
	 * Re-declared as abstract, so every subclass must supply its own equality instead of
	 * inheriting identity from Object.
	 */
	@Override
	public abstract boolean equals(Object obj);
}
