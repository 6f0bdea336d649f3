package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.operation.OperationOwner;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;

/**
 * Basic interface to the elements of an entity required to purge trees
 * within the entity.
 */
public interface Purgeable extends OperationOwner
{
	/**
	 * Gets the local storage ID of this entity.
	 * @return the local storage ID
	 */
	String getLocalStorageId();

	/**
	 * Gets the root location within the storage for this entity.
	 * @return the root file location of the entity's data
	 */
	File getRoot();

	/**
	 * Gets the last time that this entity was accessed
	 * @return the time that this entity was last accessed
	 */
	long getLastAccessedTime();
	
	/**
	 * Sets the last time that this entity was accessed.
	 * @param modificationKey ModificationKey matching ones owned by the entity
	 * @param time time of when this entity was last accessed
	 */
	void setLastAccessedTime(ModificationKey modificationKey, long time);
	
	/**
	 * Gets a string representing the ID of this entity
	 * @return string representation of the ID
	 */
	String getId();
	
	/**
	 * Tells the entity to persist itself.
	 * @throws SQLException when the entity cannot persist its changes
	 */
	void persist() throws SQLException;
}
