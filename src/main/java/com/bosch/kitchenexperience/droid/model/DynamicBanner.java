/*
 * Models a dynamic banner stored with ORMLite, adding a folio manifest link to DynamicContent.
 * Descriptors parsed from JSON by the injected parser create or update a banner; updateWith merges
 * superclass changes with the folio change under the write lock, marks the banner unsaved and
 * dispatches the changes unless told to delay. The DAO is created lazily from the injected
 * PersistenceManager, and shared resources are loaded once from their own table.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.enums.AccessState;
import com.bosch.kitchenexperience.droid.model.joins.DynamicBannerSharedResource;
import com.bosch.kitchenexperience.droid.model.joins.DynamicContentSharedResource;
import com.bosch.kitchenexperience.droid.model.vo.DynamicBannerDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LinkDescriptor;
import com.bosch.kitchenexperience.droid.persistence.ModelObjectCache;
import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParserException;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.inject.Inject;

/**
 * Represents a single dynamic content resource.
 *
 */
@DatabaseTable
public class DynamicBanner extends DynamicContent<DynamicBanner> {

	static Dao<DynamicBanner, String> _dao = null;

	/**
	 * Created on the first call and reused afterwards; it needs _persistenceManager injected
	 * beforehand, or that first call throws a NullPointerException.
	 */
	public static Dao<DynamicBanner, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(DynamicBanner.class, "DynamicBanner");
		}
		return _dao;
	}

	public static final Object DATABASE_LOCK = new Object();

	@Inject
	static PersistenceManager _persistenceManager;

	@Inject
	EntityDeliveryServiceParser _entityParser;

	DynamicBanner() {
	}

	/**
	 * Every banner built from a descriptor starts as FREE; the manifest href comes from the link
	 * named "folio" when present and stays unset otherwise.
	 */
	public DynamicBanner(DynamicBannerDescriptor dynamicBannerDescriptor) {
		super(dynamicBannerDescriptor);
		_accessState = AccessState.FREE;		

		// Folio link
		if (dynamicBannerDescriptor.links != null) {
			Map<String, LinkDescriptor> links = dynamicBannerDescriptor.links;
			if (links.containsKey("folio")) {
				_manifestHref = links.get("folio").href;

			}
		}

	}

	@Override
	public void postConstruct() {
		super.postConstruct();

		try {
			// Registers this instance under its id in the DAO's object cache; a SQLException is
			// only logged, leaving the banner usable but uncached.
			ModelObjectCache objectCache = (ModelObjectCache) getInternalDao()
					.getObjectCache();
			objectCache.silentPut(DynamicBanner.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e,"Failed to add a DynamicContent to the ModelObjectCache");
		}
	}
	
	@Override
	public String getType() {
		return "DynamicBanner";
	}
	
	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		return _entityParser.parseDynamicBanner(json);
	}

	@Override
	public List<PropertyChange<DynamicBanner>> updateWith(
			ModificationKey source, Object caller, EntityDescriptor desc, boolean shouldDelaySignal) {
		List<PropertyChange<DynamicBanner>> changeList = null;
		if (!(desc instanceof DynamicBannerDescriptor)) {
			throw new IllegalArgumentException(
					"You must provide a DynamicBannerDescriptor to update a DynamicBanner");
		}
		DynamicBannerDescriptor dynamicBannerDescriptor = (DynamicBannerDescriptor) desc;
		_writeLock.lock();
		try {
			// Passes true for shouldDelaySignal so that this method dispatches the combined list
			// once, after unlocking.
			changeList = super.updateWith(source, caller, desc, true);
			Queue<Object> calculatedPropertyValues = getCalculatedPropertyValues();

			// Folio link
			if (dynamicBannerDescriptor.links != null) {
				Map<String, LinkDescriptor> links = dynamicBannerDescriptor.links;
				if (links.containsKey("folio")) {
					String newRemoteHref = links.get("folio").href;
					// Example: a stored href "a" and a new href "b" record a manifestHref change
					// from a to b, while an equal href adds nothing.
					if(!newRemoteHref.equals(_manifestHref)){
						changeList.add(new PropertyChange<DynamicBanner>(this, "manifestHref",_manifestHref, newRemoteHref, caller));
						_manifestHref = newRemoteHref;
					}
					


				}
			}

			changeList.addAll(getCalculatedChanges(
					calculatedPropertyValues, caller));
			
			
			// Any change, including calculated ones, marks the banner as needing to be saved
			// again.
			if(!changeList.isEmpty()){
				_persisted.set(false);
			}
			

		} finally {
			_writeLock.unlock();
			// Dispatch happens outside the lock; changeList is still null only when the superclass
			// call threw, and then nothing is sent.
			if(changeList != null && !changeList.isEmpty()){
				if (!shouldDelaySignal) {
					_changedSignal.dispatch(changeList);
				}
			}
			
		}

		return changeList;
	}
	

	@Override
	public String toString(){
		return "[DynamicBanner "+getId()+" -- "+this.hashCode()+"]";
	}


	@Override
	public List<DynamicContentSharedResource> getSharedResources() {
		synchronized(_haveLoadedSharedResources){
			// getAndSet under the flag's monitor means the database load runs at most once per
			// instance; a SQLException is logged and not retried.
			if (!_haveLoadedSharedResources.getAndSet(true)) {
				try {
					synchronized (DynamicBannerSharedResource.DATABASE_LOCK) {
						// Try to load the shared resources from the Database and add to our collection
						_sharedResources.addAll(DynamicBannerSharedResource.getDao().queryBuilder().where().eq("dynamicContent", this).query());
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e,"Failed to load DynamicBannerSharedResource from Database");
				}
			}
		}
		// Returns the live list rather than a copy; the read lock guards only the read of the
		// reference.
		_readLock.lock();
		try{
			return _sharedResources;
		}finally{
			_readLock.unlock();
		}

	}
	/**
	 * Supplies the banner table's DAO in place of the superclass hook.
	 */
	@Override
	protected Dao<DynamicBanner, String> getInternalDao() throws SQLException {
		return getDao();
	}
	/**
	 * Shares one static lock object across all banners.
	 */
	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}

}
