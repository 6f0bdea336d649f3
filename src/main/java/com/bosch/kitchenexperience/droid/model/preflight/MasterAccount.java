/*
 * Stores an account record with OrmLite: its id, title, permission list and list of
 * PreflightPublication entries, with both lists kept as serialized columns. One DAO is created
 * lazily from the statically injected PersistenceManager and shared by every instance.
 * postConstruct puts a loaded account into the model cache and subscribes to each publication's
 * logo signal. A logo change clears the persisted flag, so the next persist or backgroundPersist
 * writes the row again.
 */
package com.bosch.kitchenexperience.droid.model.preflight;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.persistence.ModelObjectCache;
import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.bosch.kitchenexperience.droid.persistence.Persistent;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class MasterAccount extends Object implements Persistent, Comparable<MasterAccount>
{
	// ///////////////////////////////////////////////////////////////////////////////////////////
	//                      Static Data and Functionality
	// ///////////////////////////////////////////////////////////////////////////////////////////	
	
	@Inject static PersistenceManager _persistenceManager;
	
	/**
	 * The Account DAO object.
	 */
	static Dao<MasterAccount, String> _dao = null;
	
	/**
	 * Mutex object for locking database access.
	 */
	public static final Object DATABASE_LOCK = new Object();
	
	/**
	 * Gets the Account DAO object, creating it on first use.
	 */
	public static Dao<MasterAccount, String> getDao() throws SQLException
	{
		// Requires the static injection of _persistenceManager to have happened before the first
		// call; after that the same DAO is returned each time.
		if(_dao == null)
		{
			_dao = _persistenceManager.createDao(MasterAccount.class);
		}		
		
		return _dao;
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////////
	//                      INSTANCE MEMBERS
	// ///////////////////////////////////////////////////////////////////////////////////////////
	
	@Inject BackgroundExecutor _executor;
	
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();	
	private boolean _hasPostConstructed = false;
	/**
	 * True once the current state has been written. persist skips the write while it stays set,
	 * and the logo handler resets it.
	 */
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
	/**
	 * Added to each publication's logo signal in postConstruct. It only marks the account as
	 * needing a write and does not write by itself.
	 */
	private final Signal.Handler<String> _publicationsChangedHandler = new Signal.Handler<String>()
	{
		@Override 
		public void onDispatch(String data) {
			_persisted.set(false);
		}
	};
	
	// ///////////////////////////////////////////////////////////////////////////////////////////
	//                      PRIVATE MEMBERS
	// ///////////////////////////////////////////////////////////////////////////////////////////
	@DatabaseField(columnName = "id", id = true)
	private String _id;	
	
	@DatabaseField(columnName = "title")
	private String _title;
	
	/**
	 * SERIALIZABLE stores the whole list as one serialized value, so PreflightPublication's
	 * writeObject and readObject decide which of its fields are kept.
	 */
	@DatabaseField(columnName = "permissions", dataType = DataType.SERIALIZABLE)
	private ArrayList<String> _permissions;
	
	@DatabaseField(columnName = "publications", dataType = DataType.SERIALIZABLE)
	private ArrayList<PreflightPublication> _publications;
	
	// ///////////////////////////////////////////////////////////////////////////////////////////
	//                      ACCESSORS
	// ///////////////////////////////////////////////////////////////////////////////////////////
	public String getTitle()
	{
		return _title;
	}
	
	public List<String> getPermissions()
	{
		return _permissions;
	}
	
	public List<PreflightPublication> getPublications()
	{
		return _publications;
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////////
	//                      PUBLIC METHODS
	// ///////////////////////////////////////////////////////////////////////////////////////////	
	
	/**
	 * Constructor needed by OrmLite.
	 */
	public MasterAccount()
	{}		
	
	public MasterAccount(String id, String title, ArrayList<String> permissions, ArrayList<PreflightPublication> publications)
	{
		_id = id;
		_title = title;
		_permissions = permissions;
		_publications = publications;
	}	
	
	@Override // Comparable
	public int compareTo(MasterAccount another) 
	{		
		// Orders accounts by title ignoring case, so "apple" sorts before "Banana". Both titles
		// must be non-null.
		return _title.compareToIgnoreCase(another._title);
	}
	
	// ///////////////////////////////////////////////////////////////////////
	//                     Persistent Methods
	// ///////////////////////////////////////////////////////////////////////
	
	@Override //Persistent
	public void postConstruct()
	{
		// Set first, so shouldPostConstruct returns false from here on even if the cache put below
		// fails.
		_hasPostConstructed = true;
		
		// add to the cache.
		try {
			((ModelObjectCache) getDao().getObjectCache()).silentPut(MasterAccount.class,
					_id, this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an MasterAccount to the ModelObjectCache");
		}
		
		// _publications must be non-null here. After this loop, a logo change on any listed
		// publication marks this account for rewriting.
		for(PreflightPublication pub : _publications)
		{
			pub.getLogoChangedSignal().add(_publicationsChangedHandler);
		}
		
	}

	@Override //Persistent
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}
	
	@Override // Persistent
	public void persist() throws SQLException 
	{
		_readLock.lock();
		try
		{
			// getAndSet claims the write: of two concurrent callers only the one that sees false
			// writes. A second call with no logo change in between does nothing. The flag stays
			// true even if createOrUpdate throws.
			if(!_persisted.getAndSet(true) && !_unpersisted.get())
			{
				// Serializes DAO writes from all accounts on one class-wide lock.
				synchronized(DATABASE_LOCK)
				{
					getDao().createOrUpdate(this);
				}
				DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", getClass().getSimpleName(), _id, hashCode());
			}
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public void backgroundPersist() 
	{
		// Runs persist on the background executor so the caller does not wait on the database. An
		// SQLException is only logged.
		_executor.execute(new Runnable()
		{
			@Override
			public void run() 
			{
				try 
				{
					persist();
				} 
				catch (SQLException e) 
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist account [%s]", this);
				}
			}
		});		
	}	
}
