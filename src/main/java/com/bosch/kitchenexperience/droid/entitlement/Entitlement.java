/*
 * Persists one entitlement per product id through an ORMLite DAO and exposes its fields behind a
 * read/write lock. The static PersistenceManager, set by static injection, creates the DAO lazily
 * on the first getDao call. Instances come either from an EntitlementDescriptor or from the DAO
 * via the no-arg constructor. postConstruct then places database-loaded records into the DAO's
 * object cache. Only records with an access ticket count as entitlements, and only those are
 * saved, deleted or cached.
 */
package com.bosch.kitchenexperience.droid.entitlement;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.persistence.ModelObjectCache;
import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.bosch.kitchenexperience.droid.persistence.Persistent;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class Entitlement 
	implements Persistent {

    @Inject
    static PersistenceManager _persistenceManager;
    
	/**
	 * Created on the first getDao call and then reused by all instances.
	 */
	static Dao<Entitlement, String> _dao = null;
	
	@DatabaseField(columnName = "productId", id = true)
	private String _productId = null;

	/**
	 * Stored as a single comma-joined string, e.g. [a, b] becomes "a,b"; null when there are no
	 * sources.
	 */
	@DatabaseField(columnName = "sources") 
	private String _sources = null;  //comma separated list

	@DatabaseField(columnName = "subscriberId") 
	private String _subscriberId = null;

	@DatabaseField(columnName = "subscriberType")
	private String _subscriberType = null;

	@DatabaseField(columnName = "duration")
	private long _duration = 0;

	@DatabaseField(columnName = "timeStamp")
	private long _timeStamp = 0;

	@DatabaseField(columnName = "accessTicket")
	private String _accessTicket = null;
	
	@DatabaseField(columnName = "signature")
	private String _signature = null;
	
	@DatabaseField(columnName = "signingKeyId")
	private String _signingKeyId = null;
	
    /**
     * Getters and persist take the read lock, while setSources and unpersist take the write lock.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
	/**
	 * Serializes DAO calls for this instance; persist holds only the read lock, so two persist
	 * calls could otherwise reach the DAO at once.
	 */
	private final Object _persistenceLock = new Object();
    /**
     * Set when no postConstruct is needed: at once for a null descriptor, or inside postConstruct
     * for a ticketed record.
     */
    private boolean _hasPostConstructed = false;
	
	public static Dao<Entitlement, String> getDao() 
		throws SQLException {
		
		if (null == _dao) {
		    _dao = _persistenceManager.createDao(Entitlement.class);
		}
		return _dao;
	}
	
	/**
	 * No-arg constructor used by ORMLite, which fills the fields from a database row.
	 */
	Entitlement() {
		super();
	}
	
	/**
	 * A null descriptor gives an empty record marked as post-constructed, so it is never cached.
	 */
	public Entitlement(EntitlementDescriptor entitlementDescriptor) {
		super();
		if(null != entitlementDescriptor) {
			_productId    = entitlementDescriptor.productId;
			_subscriberId = entitlementDescriptor.subscriberId;
			_subscriberType = entitlementDescriptor.subscriberType;
			_duration = entitlementDescriptor.duration;
			_timeStamp = entitlementDescriptor.timeStamp;
			_accessTicket = entitlementDescriptor.accessTicket;
			_signature = entitlementDescriptor.signature;
			_signingKeyId = entitlementDescriptor.signingKeyId;
			// Goes through setSources so that an empty list is stored as null, the same as no
			// sources.
			setSources(entitlementDescriptor.sources);
		} else {
		    _hasPostConstructed = true;
		}
	}
	
	public boolean isEntitlement() {
		// A record without an access ticket is not an entitlement, and persist, unpersist and
		// postConstruct skip it.
		return (null != _accessTicket);
	}

	public void setSources(List<String> sources) {
	    _writeLock.lock();
	    try {
    		if (null != sources && !sources.isEmpty()) {
    			_sources = Joiner.on(',').join(sources);
    		} else {
    			_sources = null;
    		}
	    } finally {
	        _writeLock.unlock();
	    }
	}

	public String getProductId() {
	    _readLock.lock();
	    try {
	        return _productId;
	    } finally {
	        _readLock.unlock();
	    }
	}
	
    public String getSubscriberId() {
        _readLock.lock();
        try {
            return _subscriberId;
        } finally {
            _readLock.unlock();
        }
    }
    
    public String getSubscriberType() {
        _readLock.lock();
        try {
            return _subscriberType;
        } finally {
            _readLock.unlock();
        }
    }
	
	public String getAccessTicket() {
	    _readLock.lock();
	    try {
	        return _accessTicket;
	    } finally {
	        _readLock.unlock();
	    }
	}
	
	public String getSignature() {
	    _readLock.lock();
	    try {
	        return _signature;
	    } finally {
	        _readLock.unlock();
	    }
	}
	
	public String getSigningKeyId() {
	    _readLock.lock();
	    try {
	        return _signingKeyId;
	    } finally {
	        _readLock.unlock();
	    }
	}	
	
	/**
	 * @return The sources associated with the entitlement.  If there are 
	 * no sources set for this entitlement then an empty list will be 
	 * returned.
	 */
	public List<String> getSources() {
        _readLock.lock();
        try {
            if (null != _sources) {
                // Splitting the stored string rebuilds the list, e.g. "a,b" gives [a, b]; a source
                // containing a comma comes back split in two.
                return Lists.newArrayList(Splitter.on(',').split(_sources));
            } else {
                return new ArrayList<String>();
            }
        } finally {
            _readLock.unlock();
        }
	}
	
	@Override
	public String toString() {
		// Returns the access ticket, which is null for non-entitlements.
		return _accessTicket;
	}
	
	@Override
	public int hashCode() {
		// Equality and hashing use only product id and access ticket, so records that differ only
		// in other fields are equal.
		return Objects.hashCode(_productId, _accessTicket);
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof Entitlement) {
			Entitlement other = (Entitlement)o;
			result = Objects.equal(_productId, other._productId) && Objects.equal(_accessTicket, other._accessTicket);
		}
		return result;
	}
	
	public boolean isExpired() {
	    _readLock.lock();
	    try {
	        // Treats timeStamp as epoch milliseconds, e.g. timeStamp 1000, duration 500 and now
	        // 1600 give 600 > 500, so the record is expired; with duration 0 it expires after one
	        // millisecond.
	        return (System.currentTimeMillis() - _timeStamp) > _duration;
	    } finally {
	        _readLock.unlock();
	    }
	}
	
    @Override
    public void postConstruct() {
        // Registers this instance in the DAO's object cache, keyed by product id; the cast
        // requires that cache to be a ModelObjectCache. A failure is logged, not thrown.
        if(isEntitlement()) {
            _hasPostConstructed = true;
            try {
                ((ModelObjectCache)Entitlement.getDao().getObjectCache()).silentPut(Entitlement.class, _productId, this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Entitlement to the ModelObjectCache");
            }
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        // True until postConstruct has run on a ticketed record or the record was built from a
        // null descriptor.
        return !_hasPostConstructed;
    }
	
	@Override
	public void persist() {
		// createOrUpdate inserts or replaces the row keyed by product id; SQL errors are logged
		// and swallowed.
		if (isEntitlement()) {
			_readLock.lock();
			try {
				synchronized (_persistenceLock) {
					try {
						Entitlement.getDao().createOrUpdate(this);
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist entitlement to database");
					}
				}
			} finally {
				_readLock.unlock();
			}
		}
	}
	
	public void unpersist() {
		if (isEntitlement()) {
			// Takes the write lock so that no getter or persist runs during the delete.
			_writeLock.lock();
			try {
				synchronized (_persistenceLock) {
					try {
						Entitlement.getDao().delete(this);
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove entitlement from database");
					}
				}
			} finally {
				_writeLock.unlock();
			}
		}
	}
}
