package com.bosch.kitchenexperience.droid.utils;

/**
 * Implementations decide whether a ModificationKey still holds.
 */
public interface KeyValidator
{
	/**
	 * Validates a ModificationKey.
	 * 
	 * @return true if the key is still valid; false otherwise.
	 */
	boolean validateKey(ModificationKey key);
}
