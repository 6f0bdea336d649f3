package com.bosch.kitchenexperience.droid.model.joins;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationOwner;
import com.bosch.kitchenexperience.droid.operation.OperationOwnerDelegate;
import com.bosch.kitchenexperience.droid.operation.update.EntityUpdateCheckOperation;
import com.bosch.kitchenexperience.droid.persistence.ModelObjectCache;
import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.bosch.kitchenexperience.droid.persistence.Persistent;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Unversioned reference.
 *
 * Database:
 * This class maps 2 entity content types into the database via
 * two ForeignKey fields.
 *
 * @param <T>  The type of model class (content type) to use.
 */
@DatabaseTable
public class UnversionedReference<T extends Entity> implements OperationOwner, Persistent {
    @Inject
    static PersistenceManager _persistenceManager;
    static Dao<UnversionedReference, String> _dao = null;

    /**
     * This lock should be held to protect the database to prevent us from stepping on our own toes
     * when manipulating the OpenHelper or DAO.
     */
    public final static Object DATABASE_LOCK = new Object();

    public static Dao<UnversionedReference, String> getDao() throws SQLException {
        if (_dao == null) {
            // Created on first use and then reused; the check is not synchronized, so two threads
            // arriving together may each create a DAO and the last assignment wins.
            _dao = _persistenceManager.createDao(UnversionedReference.class);
        }
        return _dao;
    }

    @Inject
    BackgroundExecutor _executor;
    @Inject
    OperationFactory _operationFactory;

    @Inject
    SignalFactory _signalFactory;
    /**
     * Signal for when we have updates to deliver.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<UnversionedReference<T>>>> _changedSignal;
    @DatabaseField(columnName = "forceAutoUpdate")
    private boolean _forceAutoUpdate = false;
    private boolean _tryAutoVisibilityUpdate = false;
    /**
     * Timestamp used to check the visibility of a collection.
     */
    private long _visibilityExpireTimestamp = -1;
    private boolean _hasPostConstructed = false;
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    private final AtomicBoolean _hasLoadedCurrent = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedLatest = new AtomicBoolean(false);
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    protected final Object _updateCheckLock = new Object();

    private final boolean _shouldPersist;

    /**
     * The entity's ID.
     */
    @DatabaseField(columnName = "entityId", id = true)
    protected String _id;

    @DatabaseField(columnName = "currentVersion", foreign = true)
    private T _currentVersion;

    @DatabaseField(columnName = "latestVersion", foreign = true)
    private T _latestVersion;

    @DatabaseField(columnName = "tryAutoUpdate")
    private boolean _tryAutoUpdate;

    /**
     * For ORMLite.
     */
    UnversionedReference() {
        // A row loaded by ORMLite already matches the database, so it starts out persisted and is
        // written again only after a setter clears the flag.
        _persisted.set(true);
        // Loaded rows always persist; the search-collection exclusion is decided only in the
        // public constructor.
        _shouldPersist = true;
    }

    /**
     * Both versions start as the same entity, so canUpdate() is false until setLatest() supplies a
     * different one.
     */
    public UnversionedReference(final String entityId, final T currentVersion) {
        _id = entityId;
        _currentVersion = currentVersion;
        _latestVersion = currentVersion;
        _tryAutoUpdate = false;
        _forceAutoUpdate = false;
        _tryAutoVisibilityUpdate = false;

        _shouldPersist = assignShouldPersist();

        // The entities were handed in whole, so getCurrent() and getLatest() must not replace them
        // with a database query.
        _hasLoadedCurrent.set(true);
        _hasLoadedLatest.set(true);
    }

    private boolean assignShouldPersist() {
        // Only a Collection whose isSearch() is true is kept out of the database; every other
        // entity type persists.
        return !(_currentVersion instanceof Collection) || !((Collection) _currentVersion).isSearch();
    }

    /**
     * Get the unversioned id of this entity.
     *
     * @return  The id used to group all versions of this entity.
     */
    public String getEntityId() {
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Get the current version of this entity.
     *
     * @return  The current entity.
     */
    public T getCurrent() {
        synchronized(_hasLoadedCurrent) {
            // ORMLite fills a foreign field with an object carrying only its id, so the first read
            // replaces it with the full row. The flag is set before the query, so a failed load is
            // never retried.
            if (!_hasLoadedCurrent.getAndSet(true)) {
                if (_currentVersion != null) {
                    try {
                        // This reassignment happens outside the read/write lock and is guarded
                        // only by the monitor on _hasLoadedCurrent.
                        _currentVersion = (T) Entity.queryForId(_currentVersion.getId(), _currentVersion.getType());
                    } catch (SQLException ex) {
                        DpsLog.e(DpsLogCategory.DATABASE, ex, "Failed to load the current version from Database");
                    }
                }
            }
        }
        _readLock.lock();
        try {
            return _currentVersion;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Get the latest version of this entity.
     *
     * @return  The latest version of this entity.
     */
    public T getLatest() {
        synchronized(_hasLoadedLatest) {
            // Same one-time lazy load as getCurrent(), guarded by the monitor on _hasLoadedLatest.
            if (!_hasLoadedLatest.getAndSet(true)) {
                if (_latestVersion != null) {
                    try {
                        _latestVersion = (T) Entity.queryForId(_latestVersion.getId(), _latestVersion.getType());
                    } catch (SQLException ex) {
                        DpsLog.e(DpsLogCategory.DATABASE, ex, "Failed to load the latest version from Database");
                    }
                }
            }
        }
        _readLock.lock();
        try {
            return _latestVersion;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Check if this content should try to be auto updated.
     *
     * @return  True if auto update should be attempted.
     */
    public boolean shouldTryAutoUpdate() {
        _readLock.lock();
        try {
            return _tryAutoUpdate;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Check if this entity should try auto update when it encounters a new version.
     *
     * @param shouldTryAutoUpdate  True if the entity should try to be auto updated. False otherwise.
     */
    public void setTryAutoUpdate(boolean shouldTryAutoUpdate) {
        boolean changed = false;
        _writeLock.lock();
        try {
            if (_tryAutoUpdate != shouldTryAutoUpdate) {
                _tryAutoUpdate = shouldTryAutoUpdate;
                // Any changed persisted column clears _persisted so the next persist() writes the
                // row.
                _persisted.set(false);

                changed = true;
            }
        } finally {
            _writeLock.unlock();
        }

        // The signal is dispatched after the write lock is released; the old value is rebuilt as
        // the negation of the new one.
        if (changed) {
            _changedSignal.dispatch(PropertyChange.createList(this, "tryAutoUpdate", !_tryAutoUpdate, _tryAutoUpdate));
        }
    }

    /**
     * Check if this entity should be forced to attempt an auto update despite its version.
     *
     * @return  True if this entity should try to be updated. False otherwise.
     */
    public boolean shouldForceAutoUpdate() {
        _readLock.lock();
        try {
            return _forceAutoUpdate;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Set if this entity should try to be auto updated no matter the version.
     * This function will not allow changing this state of sideloaded content.
     *
     * @param shouldForceAutoUpdate  True if this entity should try to auto update. False otherwise.
     */
    public void setForceAutoUpdate(boolean shouldForceAutoUpdate) {
        T current = getCurrent();
        // Sideloaded content keeps its force flag unchanged. When no current version exists, the
        // change is allowed.
        if (current == null || !current.isSideloaded()) {
            _writeLock.lock();
            _forceAutoUpdate = shouldForceAutoUpdate;
            _persisted.set(false);
            _writeLock.unlock();
        }
    }

    /**
     * Check if this entity should try an auto visibility update.
     *
     * @return  True if the entity should try an auto visibility update. False otherwise.
     */
    public boolean shouldTryAutoVisibilityUpdate() {
        _readLock.lock();
        try {
            return _tryAutoVisibilityUpdate;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Set if this entity should try an auto visibility update.
     *
     * @param shouldTryAutoVisibilityUpdate  True if the entity should try an auto visibility update. False otherwise.
     */
    public void setTryAutoVisibilityUpdate(boolean shouldTryAutoVisibilityUpdate) {
        _writeLock.lock();
        _tryAutoVisibilityUpdate = shouldTryAutoVisibilityUpdate;
        _persisted.set(false);
        _writeLock.unlock();
    }

    /**
     * Get the signal that's triggered when properties are changed on this reference.
     *
     * @return  The signal that's triggered.
     */
    public Signal<List<PropertyChange<UnversionedReference<T>>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Check if the current version needs to be updated.
     *
     * @return  True if this object needs updated. Otherwise, false.
     */
    public boolean canUpdate() {
        // Throws NullPointerException if the current version is null.
        return !getCurrent().equals(getLatest());
    }

    /**
     * Gets the expire timestamp of visibility.
     *
     * @return  The expire timestamp of visibility.
     */
    public long getVisibilityExpireTimestamp() {
        _readLock.lock();
        try {
            return _visibilityExpireTimestamp;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Perform any work necessary to update the current version.
     *
     * This function handles acquiring the write lock itself.
     *
     * @param userAcknowledged  True if updating the model was a user driven activity.
     */
    public void update(boolean userAcknowledged) {
        // Collections are only updated without user acknowledgement when no pin state is set.
        if (!userAcknowledged && (_currentVersion instanceof Collection)) {
            // The guard tests Collection but casts to FilteredCollection, so a Collection of
            // another subtype fails the cast here.
            FilteredCollection currentAsCollection = (FilteredCollection) _currentVersion;
            // Without user acknowledgement, a collection that has any pin state other than NONE is
            // left on its current version.
            if (!currentAsCollection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                return;
            }
        }

        _writeLock.lock();
        try {
            if (canUpdate()) {
                T oldCurrent = _currentVersion;

                _currentVersion = _latestVersion;

                _persisted.set(false);

                // The listener runs while the write lock is held, so it must not wait on another
                // thread that needs this reference's lock.
                _changedSignal.dispatch(PropertyChange.createList(this, "currentVersion", oldCurrent, _currentVersion));

                backgroundPersist();
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Set a new latest version. If the changed signal needs to be fired, then it will be
     * done while the writelock is held.
     *
     * If a propertychange is detected and tryAutoUpdate is enabled, then the latest version
     * will be immediately rolled into the current version.
     *
     * @param latest  The new latest version.
     */
    public void setLatest(T latest) {
        _writeLock.lock();
        try {
            // Identity comparison of the self href: an equal entity with a different href object
            // still counts as a change and replaces latest.
            if (!latest.equals(getLatest()) || latest.getSelfHref() != getLatest().getSelfHref()) {
            T oldValue = getLatest();
            _latestVersion = latest;

            _persisted.set(false);

            // if the latest is not shell and the current is shell, then the current will be updated immediately.
            if (getLatest().isShell() == false && getCurrent().isShell() == true) {
                _currentVersion = _latestVersion;
                // Called while the write lock is held; the lock is reentrant, so this works.
                setUpdateCompleted();
                _changedSignal.dispatch(PropertyChange.createList(this, "currentVersion", oldValue, _currentVersion));

                // When auto visibility update or force auto update is set, we immediately call setUpdateCompleted to clear the corresponding flag, and call update to update the current
                //reference to the latest.
            } else if (_tryAutoVisibilityUpdate || _forceAutoUpdate || (!(_currentVersion instanceof SharedResource) && _tryAutoUpdate)) {
                // The flags are cleared before update(true) runs, so a nested setLatest() cannot
                // start the same roll-forward again.
                setUpdateCompleted();
                update(true);

                //Otherwise we update the latest but don't update the current, and signal the new latest version.
            } else {
                _changedSignal.dispatch(PropertyChange.createList(this, "latestVersion", oldValue, _latestVersion));
            }

            backgroundPersist();
          }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Set the visibility expire timestamp which will be used to check visibility.
     */
    public void setVisibilityExpireTimestamp(long expireTimestamp) {
        _writeLock.lock();
        _visibilityExpireTimestamp = expireTimestamp;
        _writeLock.unlock();
    }

    /**
     * Perform an operation to check for updates.
     */
    public EntityUpdateCheckOperation checkForUpdate() {
        return checkForUpdate(false, false);
    }

    /**
     * Perform an operation to check for updates. If an update check operation already
     * exists, that operation is returned instead of starting a new one.
     *
     * @param topLevelCollection   True if the reference contains a top collection.
     * @param forceVisibilityCheck If true, this will force a visibility check.
     *
     * @return The update check operation.
     */
    public EntityUpdateCheckOperation checkForUpdate(boolean topLevelCollection, boolean forceVisibilityCheck) {
        Operation op;
        // The lock makes the lookup and creation one step, so two callers cannot each start their
        // own check.
        synchronized(_updateCheckLock) {
            Map<String, Operation<?>> operations = getCurrentOperations();

            for (Operation operation : operations.values()) {
                if (operation instanceof EntityUpdateCheckOperation) {
                    // An existing check is returned as it is, even if it was created with other
                    // topLevelCollection or forceVisibilityCheck values.
                    return (EntityUpdateCheckOperation) operation;
                }
            }

            if (getCurrent() instanceof Publication) {
                op = _operationFactory.createPublicationUpdateCheckOperation((UnversionedReference<Publication>)this);
            } else if (getCurrent() instanceof FilteredCollection) {
                op = _operationFactory.createCollectionUpdateCheckOperation((UnversionedReference<FilteredCollection>)this, topLevelCollection, forceVisibilityCheck);
            } else {
                op = _operationFactory.createEntityUpdateCheckOperation(this);
            }

            try {
                // op is new here and has not been started, so a second start cannot happen.
                op.start(_executor);
            } catch (Operation.DoubleStartException e) {
                // should never get here
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
        }

        return (EntityUpdateCheckOperation) op;
    }

    /**
     * This function is called to resume the current visibility update operation
     *
     * @return The operation that is being resumed or null if one does not exist.
     */
    public EntityUpdateCheckOperation checkForVisibility() {
        synchronized(_updateCheckLock) {
            EntityUpdateCheckOperation visibilityCheckOperation = null;
            if (getCurrent() instanceof FilteredCollection) {
                visibilityCheckOperation = getOrCreateCollectionVisibilityCheckOperation();
                // The operation is resumed whether it was found running or just created.
                visibilityCheckOperation.resume();
            }
            return visibilityCheckOperation;
        }
    }

    /**
     * This helper function is to find a visibility operation in progress or create a new one.
     *
     * @return The existing or new operation.
     */
    private EntityUpdateCheckOperation getOrCreateCollectionVisibilityCheckOperation() {
        // Reentrant from checkForVisibility(), which already holds this monitor.
        synchronized(_updateCheckLock) {
            Map<String, Operation<?>> operations = getCurrentOperations();

            for(Operation operation : operations.values()) {
                if (operation instanceof EntityUpdateCheckOperation) {
                    return (EntityUpdateCheckOperation) operation;
                }
            }
            // The new operation is returned without being started; the caller resumes it.
            return _operationFactory.createCollectionVisibilityCheckOperation((UnversionedReference<FilteredCollection>)this);
        }
    }

    /**
     * When notified that an update has completed, reset the pending
     * auto update flags.
     */
    public void setUpdateCompleted() {
        _writeLock.lock();
        try {
            if (_tryAutoUpdate) {
                _tryAutoUpdate = false;
                _changedSignal.dispatch(PropertyChange.createList(this, "tryAutoUpdate", true, _tryAutoUpdate));

                _persisted.set(false);
            }

            if(_forceAutoUpdate) {
                _forceAutoUpdate = false;
                _changedSignal.dispatch(PropertyChange.createList(this, "forceAutoUpdate", true, _forceAutoUpdate));

                _persisted.set(false);
            }

            // The auto visibility update flag is cleared as well.
            if (_tryAutoVisibilityUpdate) {
                // Unlike the other two flags, this field is not persisted, so clearing it sends no
                // signal and leaves _persisted unchanged.
                _tryAutoVisibilityUpdate = false;
            }
        } finally {
            _writeLock.unlock();
        }
    }

    //<editor-fold desc="Persistent">
    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void postConstruct() {
        // The signal is created here and not in a constructor, so setters that dispatch must not
        // run before postConstruct().
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(UnversionedReference.class, getEntityId(), this);
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "Failed to add an UnversionedReference to the ModelObjectCache");
        }

        // A fresh reference has _persisted false and gets written; one loaded from the database
        // has it true, so nothing is written.
        backgroundPersist();
    }

    /**
     * Persist the unversioned reference to the database.
     *
     * @throws SQLException
     */
    @Override
    public void persist() throws SQLException {
        if (_shouldPersist) {
            _readLock.lock();
            try {
                // getAndSet claims the pending write, so concurrent persist calls write at most
                // once per change. A set _unpersisted flag blocks writing, but the claim is still
                // spent.
                if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                    // DATABASE_LOCK makes writes from every reference go through the shared DAO
                    // one at a time.
                    synchronized (DATABASE_LOCK) {
                        getDao().createOrUpdate(this);
                    }
                    DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", getClass().getSimpleName(), _id, this.hashCode());
                }
            } finally {
                _readLock.unlock();
            }
        }
    }

    /**
     * Perform a persist on the background executor.
     */
    public void backgroundPersist() {
        // Each call queues its own task; an extra task finds _persisted already true and writes
        // nothing.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException ex) {
                    DpsLog.e(DpsLogCategory.DATABASE, ex, "Unable to persist content [%s]", UnversionedReference.this);
                }
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="Operation owner">
    public Map<String, Operation<?>> getCurrentOperations() {
        return _operationOwnerDelegate.getCurrentOperations();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }
    //</editor-fold>
}
