/*
 * Persists a shared resource as an ORMLite row and keeps its files under directories named by a
 * random UUID, in the app's external files and cache dirs, falling back to internal ones. The
 * persistence manager and signal factory are static and injected elsewhere, so they must be set
 * before getDao or either constructor runs. Instance fields are guarded by a read/write lock, and
 * setters clear the inherited _persisted flag only when a value really changes. Download progress
 * is a bitmask of DownloadPart values. The getOrCreate methods reuse the current state-changing
 * operation when its type matches, and otherwise ask the operation factory for a new one.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.ManifestJsonDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.SharedResourceDescriptor;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.download.SharedResourceDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.download.SharedResourceJsonDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.download.SharedResourceJsonParseOperation;
import com.bosch.kitchenexperience.droid.persistence.ModelObjectCache;
import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.bosch.kitchenexperience.droid.persistence.Persistent;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParserException;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * A SharedResource refers to some remote resource that is stored locally
 * in a directory named by a random UUID string.
 */
@DatabaseTable
public class SharedResource extends Entity<SharedResource> implements Purgeable, Persistent {

    /**
     * Static, so one manager serves every instance; getDao dereferences it on first use.
     */
    @Inject static PersistenceManager _persistenceManager;
    @Inject static SignalFactory _signalFactory;

    /**
     * Null until the first getDao call, then reused by every instance.
     */
    static Dao<SharedResource, String> _dao = null;

    /**
     * The DAO is created once through the persistence manager with the table name
     * "SharedResource"; later calls return the cached one.
     */
    public static Dao<SharedResource, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(SharedResource.class, "SharedResource");
        }

        return _dao;
    }

    /**
     * Shared by all instances and handed out through getDatabaseLock, so database work for every
     * SharedResource synchronizes on one monitor.
     */
    public static final Object DATABASE_LOCK = new Object();

    @DatabaseField(columnName = "lastAccessedTime") protected long _lastAccessedTime;

    /**
     * DataType.SERIALIZABLE stores the whole File object as serialized bytes in the column, not as
     * a path string.
     */
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE) protected File _tempRoot = null;
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE) protected File _root     = null;

    /**
     * Holds OR-ed DownloadPart.mask bits; 0 (NOTHING) means no part has been recorded.
     */
    @DatabaseField(columnName = "downloadFlags") protected int _downloadFlags = DownloadPart.NOTHING.mask;

    /**
     * Every getter and setter takes the read or write half of this lock, so reads never see a
     * half-applied update.
     */
    protected final ReentrantReadWriteLock  _lock         = new ReentrantReadWriteLock();
    protected final Lock                    _readLock     = _lock.readLock();
    protected final Lock                    _writeLock    = _lock.writeLock();
    
    /**
     * Keeps the check for a current operation and the creation of a new one from interleaving
     * between threads on the same entity.
     */
    private final Object                                      _stateChangingOperationLock   = new Object();
    private ManifestJsonDescriptor              _manifestJson                 = null;
    /**
     * Built lazily by getSymbolicLinkTo under the read lock; volatile so a value written by one
     * reader is visible to others.
     */
    private volatile File                       _symbolicLinkTo = null;
    
    private final SignalFactory.SignalImpl<List<PropertyChange<SharedResource>>> _changedSignal;
    
    /**
     * Each part except NOTHING owns a distinct bit (1, 2, 4, 8), so parts combine with | and are
     * tested with &.
     */
    public enum DownloadPart {

        NOTHING(0),
        DOWNLOAD_INITIATED(1),
        JSON(1 << 1),
        JSON_RESOURCES(1 << 2),
        PURGE_IN_PROGRESS(1 << 3);

        public final int mask;

        private DownloadPart(int mask) {
            this.mask = mask;
        }
    }

    @DatabaseField(columnName = "localStorageId") protected String          _localStorageId;
    @DatabaseField(columnName = "manifestJsonHref") protected String        _manifestJsonHref;
    @DatabaseField(columnName = "lastModified") private String              _lastModified;

    /**
     * Creates only the change signal; storage id, roots and hrefs stay unset unless filled from
     * stored columns.
     */
    SharedResource() {
        
        super();
            
        _changedSignal = _signalFactory.createSignal();
    }

    /**
     * For a new UUID such as "u1", _root becomes <external files>/u1 and _tempRoot becomes
     * <external cache>/u1, each with an internal fallback.
     */
    public SharedResource(SharedResourceDescriptor desc) {

        super(desc);

        _changedSignal = _signalFactory.createSignal();

        // A fresh UUID per construction means two entities built from the same descriptor still
        // get separate directories.
        _localStorageId = UUID.randomUUID().toString();

        File externalRoot = MainApplication.getAppContext().getExternalFilesDir(null);

        if (externalRoot == null) {

            DpsLog.w(DpsLogCategory.DATABASE, "getExternalFilesDir returns null");

            externalRoot = MainApplication.getAppContext().getFilesDir();
        }

        _root = new File(externalRoot, _localStorageId);

        File cacheRoot = MainApplication.getAppContext().getExternalCacheDir();

        if (cacheRoot == null) {

            DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");

            cacheRoot = MainApplication.getAppContext().getCacheDir();
        }

        _tempRoot = new File(cacheRoot, _localStorageId);

        _manifestJsonHref = desc.selfHref;
        _lastModified     = desc.lastModified;

    }

    /**
     * After the parent's setup, the instance is put into the DAO's ModelObjectCache under its id;
     * if the DAO can't be obtained the error is only logged and construction goes on.
     */
    public void postConstruct() {

        super.postConstruct();

        try {
            
            ((ModelObjectCache)getInternalDao().getObjectCache()).silentPut(SharedResource.class, getId(), this);
            
        } catch (SQLException e) {
            
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an SharedResource to the ModelObjectCache");
        }
    }

    public String getType() {
    	
    	return "SharedResource";
    }
    
    /**
     * Always returns null; the stream is never read.
     */
    public EntityDescriptor jsonToDescriptor(final InputStream json) throws EntityDeliveryServiceParserException {
    	
    	return null;
    }

    /**
     * The key is checked before the lock is taken. Values are compared by reference, so an equal
     * but distinct descriptor still counts as a change. The signal is dispatched after the write
     * lock is released, so listeners run without holding it.
     */
    public void setManifestJson(ModificationKey key, Object caller, ManifestJsonDescriptor val) {

        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<SharedResource>> changes = new ArrayList<PropertyChange<SharedResource>>();

        _writeLock.lock();

        try {

            if (val != _manifestJson) {

                changes.add(new PropertyChange<SharedResource>(this, "manifestJson", _manifestJson, val, caller));

                _manifestJson = val;
            }

        } finally {
            _writeLock.unlock();
        }

        if (!changes.isEmpty()) _changedSignal.dispatch(changes);

    }

    public ManifestJsonDescriptor getManifestJson() {

        _readLock.lock();

        try {
            return _manifestJson;
        } finally {
            _readLock.unlock();
        }
    }

    protected Dao<SharedResource, String> getInternalDao() throws SQLException {
        return SharedResource.getDao();
    }

    protected Object getDatabaseLock() {
        return SharedResource.DATABASE_LOCK;
    }

    public String getManifestJsonHref() {

        _readLock.lock();

        try {
            return _manifestJsonHref;
        } finally {
            _readLock.unlock();
        }
    }

    public File getRoot() {

        _readLock.lock();

        try {
            return _root;
        } finally {
            _readLock.unlock();
        }
    }

    public File getTempRoot() {

        _readLock.lock();

        try {
            return _tempRoot;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * True only when the JSON_RESOURCES bit (4) is set, whatever the other bits are.
     */
    public boolean isInstalled() {

        _readLock.lock();

        try {
            return ((_downloadFlags & DownloadPart.JSON_RESOURCES.mask) != 0);
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Every listed part must hold; any missing bit returns false at once. With flags 2 (JSON),
     * asking for JSON and JSON_RESOURCES gives 2 & 4 == 0, so false. NOTHING returns true at once
     * when all flags are zero and adds no condition otherwise. An empty argument list throws.
     */
    public boolean isDownloaded(DownloadPart... parts) {

        _readLock.lock();

        try {

            if (parts.length == 0) {

                throw new IllegalArgumentException("Must specify at least one part");

            }

            for (DownloadPart part : parts) {

                switch (part) {

                case DOWNLOAD_INITIATED:
                case JSON:
                case JSON_RESOURCES:
                case PURGE_IN_PROGRESS:

                    if ((_downloadFlags & part.mask) == 0) return false;

                    break;

                case NOTHING:

                    if (_downloadFlags == 0) return true;

                    break;

                default:

                    throw new IllegalArgumentException("Unhandled download part: " + part);

                }
            }

        } finally {
            _readLock.unlock();
        }

        return true;
    }

    /**
     * Parts apply in order. JSON and JSON_RESOURCES add their bit, but first wipe all flags if a
     * purge is marked: flags 8 with JSON gives 0 | 2 = 2. The other parts replace all flags: flags
     * 6 with DOWNLOAD_INITIATED gives 1. So (JSON, DOWNLOAD_INITIATED) ends at 1. _persisted is
     * cleared only when the final value differs from the starting one.
     */
    public void setDownloaded(ModificationKey key, DownloadPart... parts) {

        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();

        try {

            int preUpdate = _downloadFlags;

            for (DownloadPart part : parts) {

                switch (part) {

                case JSON:
                case JSON_RESOURCES:

                    if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0) {

                        _downloadFlags = DownloadPart.NOTHING.mask;

                    }

                    _downloadFlags |= part.mask;

                    break;

                case DOWNLOAD_INITIATED:
                case NOTHING:
                case PURGE_IN_PROGRESS:

                    _downloadFlags = part.mask;

                    break;

                default:

                    throw new IllegalArgumentException("Unhandled install part: " + part);

                }
            }

            if (preUpdate != _downloadFlags) {
                _persisted.set(false);
            }

        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * The path is derived from the external files dir (internal if null) plus the local storage
     * id, the same pattern the constructor uses for _root. Two concurrent readers may both compute
     * it, and both get an equal path.
     */
    public File getSymbolicLinkTo() {

        _readLock.lock();

        try {

            if (_symbolicLinkTo == null) {

                final String sharedResourceFolderName = this.getLocalStorageId();

                File externalRoot = MainApplication.getAppContext().getExternalFilesDir(null);

                if (externalRoot == null) {
                    externalRoot = MainApplication.getAppContext().getFilesDir();
                }

                _symbolicLinkTo = new File(externalRoot, sharedResourceFolderName);
            }

            return _symbolicLinkTo;

        } finally {
            _readLock.unlock();
        }
    }

    public String getLastModified() {

        _readLock.lock();

        try {
            return _lastModified;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * value must be non-null, since equals is called on it; persistence is flagged only on an
     * actual change.
     */
    public void setLastModified(final String value) {

        _writeLock.lock();

        try {

            if (!value.equals(_lastModified)) {
                _lastModified = value;
                _persisted.set(false);
            }

        } finally {
            _writeLock.unlock();
        }
    }
    
    /**
     * Sets the id only while it is still null; later calls are ignored and leave _persisted
     * untouched.
     */
    public void setEntityId(final String value){
    	
    	_writeLock.lock();
    	try{
        	if(_entityId == null){
        		this._entityId = value;
        		_persisted.set(false);
        	}
    	}finally{
    		_writeLock.unlock();
    	}
    }

    /**
     * As with setLastModified, a null value throws NullPointerException from equals.
     */
    public void setLatestVersionHref(final String value) {

        _writeLock.lock();

        try {

            if (!value.equals(_latestVersionHref)) {
                this._latestVersionHref = value;
                _persisted.set(false);
            }

        } finally {

            this._writeLock.unlock();
        }
    }

    /**
     * Returns the in-flight operation if it is already a JSON download operation; any other
     * current operation type leads to a new one from the factory.
     */
    public SharedResourceJsonDownloadOperation getOrCreateSharedResourceJsonDownloadOperation(final Collection collection, 
                                                                                                                                                                                    final DynamicContent dynamicContent) throws IOException {

        synchronized(_stateChangingOperationLock) {

            final Operation op = getCurrentStateChangingOperation();

            if (op instanceof SharedResourceJsonDownloadOperation) return (SharedResourceJsonDownloadOperation)op;

            return _operationFactory.createSharedResourceJsonDownloadOperation(collection, dynamicContent, this);

        }
    }

    public SharedResourceJsonParseOperation getOrCreateSharedResourceJsonParseOperation() {

        synchronized(_stateChangingOperationLock) {

            final Operation op = getCurrentStateChangingOperation();

            if (op instanceof SharedResourceJsonParseOperation) return (SharedResourceJsonParseOperation)op;

            return _operationFactory.createSharedResourceJsonParseOperation(this);
        }
    }

    public SharedResourceDownloadOperation getOrCreateSharedResourceDownloadOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException {

        synchronized(_stateChangingOperationLock) {

            final Operation op = getCurrentStateChangingOperation();

            if (op instanceof SharedResourceDownloadOperation) return (SharedResourceDownloadOperation)op;

            return _operationFactory.createSharedResourceDownloadOperation(this, progressListener);
        }
    }

    @Override
	public String toString() {
    	
    	return "[SharedResource " + getId() + " -- " + hashCode() + "]";
    }

    /**
     * The key check comes first, so an invalid key throws without touching the lock or the stored
     * time.
     */
    public void setLastAccessedTime(ModificationKey key, long time) {

        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();

        try {

            if (_lastAccessedTime != time) {

                _lastAccessedTime = time;

                _persisted.set(false);
            }

        } finally {
            _writeLock.unlock();
        }
    }

    public long getLastAccessedTime() {

        _readLock.lock();

        try {

            return _lastAccessedTime;

        } finally {
            _readLock.unlock();
        }
    }

    public String getLocalStorageId() {

        _readLock.lock();

        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }
    }
}
