/*
 * Holds one filtered collection's record as an ORMLite table row keyed by its collection id, with
 * pin state, last-access time, download flags, storage folders and the content visibility map.
 * Every setter, and each lazy getter that fills a missing value, clears _persisted, and persist
 * writes the row only when that flag was clear and _unpersisted is not set, so repeated calls
 * write nothing until something changes. postConstruct is meant to run once after injection: it
 * creates the change signal, puts the instance into the DAO's ModelObjectCache and queues a
 * background persist. Search collections are never written.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.persistence.ModelObjectCache;
import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.bosch.kitchenexperience.droid.persistence.Persistent;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.PrimitiveUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class FilteredCollectionData implements Persistent {

    /**
     * Created on the first getDao call from the statically injected _persistenceManager, so static
     * injection has to happen before any DAO access.
     */
    static Dao<FilteredCollectionData, String> _dao = null;
    public static Dao<FilteredCollectionData, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FilteredCollectionData.class);
        }
        return _dao;
    }

    /**
     * Shared by all instances, so createOrUpdate calls from different records run one at a time.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Primary key of the row and the String key of the DAO and the object cache.
     */
    @DatabaseField(columnName = "collectionId", id = true)
    private String _collectionId = null;

    @DatabaseField(columnName = "pinState")
    protected int _pinState = FilteredCollection.PinState.NONE.mask;

    @DatabaseField(columnName = "lastAccessedTime")
    protected long _lastAccessedTime;

    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    protected File _tempRoot = null;

    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;

    @DatabaseField(columnName = "downloadFlags")
    protected int _downloadFlags = FilteredCollection.DownloadPart.NOTHING.mask;

    /**
     * Stays null, like the hash below, when the descriptor had no contentVisibilityResponse.
     */
    @DatabaseField(columnName = "visibilityMap", dataType = DataType.SERIALIZABLE)
    private HashMap<String, Boolean> _visibilityMap = null;

    @DatabaseField(columnName = "visibilityHash")
    private String _visibilityHash = null;

    /**
     * shouldPostConstruct returns the negation of this flag, so postConstruct is requested only
     * until it has run.
     */
    private boolean _hasPostConstructed;
    @Inject BackgroundExecutor _executor;
    @Inject SignalFactory _signalFactory;
    protected SignalFactory.SignalImpl<List<PropertyChange<FilteredCollectionData>>> _changedSignal;

    /**
     * The lazy getters and persist all take only the read lock, so they can overlap; the per-field
     * monitors inside the getters keep two threads from filling the same value.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    /**
     * True while the in-memory fields match the stored row; false means a later persist call
     * writes the row.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    /**
     * Each of these flags records that lazy filling of its field was attempted; because getAndSet
     * runs once per instance, a value later cleared with a setter to null is not rebuilt.
     */
    private final AtomicBoolean _haveLoadedTempRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedLocalStorageId = new AtomicBoolean(false);
    /**
     * Fixed at construction; rows built through the no-argument constructor are never search
     * collections.
     */
    private final boolean _isSearch;

    static @Inject PersistenceManager _persistenceManager;

    @DatabaseField(columnName = "localStorageId")
    protected String _localStorageId;

    /**
     * Used when an instance is built for loading or injection; _persisted starts true because the
     * fields are taken to come from the stored row, while the load flags stay false so missing
     * folders and ids are filled on first read.
     */
    FilteredCollectionData() {
        _hasPostConstructed = false;
        _persisted.set(true);
        _isSearch = false;
    }

    /**
     * A new record starts with _persisted false, so its first persist call writes it.
     */
    public FilteredCollectionData(CollectionDescriptor collectionDescriptor) {
        _hasPostConstructed = false;
        _collectionId = FilteredCollection.generateId(collectionDescriptor);

        // Populate content visibility map
        if (collectionDescriptor.contentVisibilityResponse != null) {
            _visibilityHash = collectionDescriptor.contentVisibilityResponse.hash;
            _visibilityMap = collectionDescriptor.contentVisibilityResponse.contentVisibilityMap;
        }

        // Setting the load flag here keeps getLocalStorageId from replacing this id.
        _localStorageId = UUID.randomUUID().toString();
        _haveLoadedLocalStorageId.set(true);

        _isSearch = PrimitiveUtils.safeAssign(collectionDescriptor.isSearch);
    }

    public String getCollectionId() {
        return _collectionId;
    }

    public String getVisibilityHash() {
        return _visibilityHash;
    }

    public HashMap<String, Boolean> getVisibilityMap() {
        return _visibilityMap;
    }

    public int getPinState() {
        return _pinState;
    }

    public long getLastAccessedTime() {
        return _lastAccessedTime;
    }

    public File getTempRoot() {
        _readLock.lock();
        try {
            synchronized (_haveLoadedTempRoot) {
                // Example: on a loaded row with no temp root, the first call sees the flag false
                // and the field null, builds the folder and marks the record dirty; every later
                // call only returns the stored value.
                if (!_haveLoadedTempRoot.getAndSet(true) && _tempRoot == null) {
                    // External storage can be unavailable, in which case the internal cache folder
                    // is used.
                    File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
                    if (cacheDir == null) {
                        DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
                        cacheDir = MainApplication.getAppContext().getCacheDir();
                    }
                    // The folder is named by the local storage id, so the temp root and the root
                    // share one name under different base folders; the nested call re-enters the
                    // read lock on the same thread.
                    _tempRoot = new File(cacheDir, getLocalStorageId());
                    _persisted.set(false);
                }
                return _tempRoot;
            }
        } finally {
            _readLock.unlock();
        }
    }

    public String getLocalStorageId() {
        _readLock.lock();
        try {
            synchronized (_haveLoadedLocalStorageId) {
                // Same once-only pattern as getTempRoot: an id is made only when the stored row
                // has none.
                if (!_haveLoadedLocalStorageId.getAndSet(true) && _localStorageId == null) {
                    _localStorageId = UUID.randomUUID().toString();
                    _persisted.set(false);
                }
                return _localStorageId;
            }
        } finally {
            _readLock.unlock();
        }
    }

    public File getRoot() {
        _readLock.lock();
        try {
            synchronized (_haveLoadedRoot) {
                if (!_haveLoadedRoot.getAndSet(true) && _root == null) {
                    // Like getTempRoot, falls back to internal files storage if external storage
                    // is unavailable.
                    File filesDir = MainApplication.getAppContext().getExternalFilesDir(null);
                    if (filesDir == null) {
                        DpsLog.w(DpsLogCategory.DATABASE, "getExternalFilesDir returns null");
                        filesDir = MainApplication.getAppContext().getFilesDir();
                    }
                    // Uses the same local storage id as the temp root, creating it first if
                    // needed.
                    _root = new File(filesDir, getLocalStorageId());
                    _persisted.set(false);
                }
                return _root;
            }
        } finally {
            _readLock.unlock();
        }
    }

    public int getDownloadFlags() {
        return _downloadFlags;
    }

    /**
     * Setters take no lock and write nothing; they only mark the record dirty for the next
     * persist.
     */
    public void setPinState(int pinState) {
        _pinState = pinState;
        _persisted.set(false);
    }

    public void setLastAccessedTime(long lastAccessedTime) {
        _lastAccessedTime = lastAccessedTime;
        _persisted.set(false);
    }

    public void setTempRoot(File tempRoot) {
        _tempRoot = tempRoot;
        _persisted.set(false);
    }

    public void setLocalStorageId(String localStorageId) {
        _localStorageId = localStorageId;
        _persisted.set(false);
    }

    public void setRoot(File localRoot) {
        _root = localRoot;
        _persisted.set(false);
    }

    public void setDownloadFlags(int downloadFlags) {
        _downloadFlags = downloadFlags;
        _persisted.set(false);
    }

    //
    // Persistent interface methods
    //

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void postConstruct() {
        // Needs _signalFactory already injected, since the signal is created from it.
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
        try {
            ModelObjectCache mocache = (ModelObjectCache)getDao().getObjectCache();
            // Registers this instance in the DAO's cache under its collection id; a failure is
            // only logged and the background persist still runs.
            mocache.silentPut(FilteredCollectionData.class, _collectionId, this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an FilteredCollectionData to the ModelObjectCache");
        }
        backgroundPersist();

    }

    @Override
    public void persist() throws SQLException {
        // Returns without touching _persisted, so a search record stays dirty but is never
        // written.
        if (_isSearch) {
            return;
        } else {
            _readLock.lock();
            try {
                // getAndSet clears the dirty mark before the write: if createOrUpdate throws, the
                // change is not written again until another setter or lazy getter marks the record
                // dirty, and when _unpersisted is set the pending changes are marked clean without
                // being written.
                if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                    synchronized (DATABASE_LOCK) {
                        getDao().createOrUpdate(this);
                    }
                    DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.",
                             this.getClass().getSimpleName(),
                             _collectionId,
                             this.hashCode());
                }
            } finally {
                _readLock.unlock();
            }
        }
    }

    public void backgroundPersist() {
        // Returns at once; persist runs on the executor and an SQLException there is logged, not
        // passed back to the caller.
        _executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    FilteredCollectionData.this.persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", FilteredCollectionData.this);
                }
            }
        });
    }


}
