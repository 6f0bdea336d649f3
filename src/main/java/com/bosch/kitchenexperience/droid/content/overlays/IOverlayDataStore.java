package com.bosch.kitchenexperience.droid.content.overlays;

import com.bosch.kitchenexperience.droid.articlemodel.Overlay;

/**
 * This interface acts like a data store for overlays.<br />
 * It can store an object related to an overlay.
 * It can also retrive the object that is related to the overlay.
 */
public interface IOverlayDataStore {
	/**
	 * This method stores the data in relation to the provided overlay.
	 * 
	 * @param overlay The overlay related to the data. If the provided overlay 
	 * already had data stored for this store, the data will be overriden.
	 * 
	 * @param data The data related to the provided overlay.
	 */
	public void storeDataForOverlay(Overlay overlay, Object data);
	
	/**
	 * This method retrieves the data related to the provided overlay.
	 * 
	 * @param overlay The overlay that the data is related to.
	 * 
	 * @return The data or null if no data is found.
	 */
	public Object retrieveDataForOverlay(Overlay overlay);
}
