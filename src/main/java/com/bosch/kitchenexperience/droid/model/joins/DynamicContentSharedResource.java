/*
 * Represents one database row linking a DynamicContent to an UnversionedReference of a
 * SharedResource, mapped by ORMLite with the pair kept unique. Instances come either from ORMLite
 * through the no-arg constructor, already marked persisted, or from the public constructor with
 * the Resource the symbolic link is derived from. After Dagger fills the injected fields,
 * postConstruct derives the link and creates the change signal, so it must follow injection.
 * getSharedResource swaps the stored reference for a full database copy on its first call, and
 * operation ownership is handed to an OperationOwnerDelegate.
 */
package com.bosch.kitchenexperience.droid.model.joins;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.vo.Resource;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationOwner;
import com.bosch.kitchenexperience.droid.operation.OperationOwnerDelegate;
import com.bosch.kitchenexperience.droid.persistence.Persistent;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * A join class connecting {@link DynamicContent} to {@link SharedResource}. See {@link Persistent}
 * and {@link Operation}
 * 
 */
public abstract class DynamicContentSharedResource implements OperationOwner, Persistent {

    @Inject
    BackgroundExecutor _executor;
    @Inject
    SignalFactory _signalFactory;
    /**
     * Created in postConstruct, so it stays null until that has run.
     */
    private SignalFactory.SignalImpl<List<PropertyChange<DynamicContentSharedResource>>> _changedSignal;

    @Inject
    SharedResourceUtils _sharedResourceUtils;

    @DatabaseField(generatedId = true)
    private int _id;

    /**
     * Stored as a serialized File; a non-null value loaded from this column is kept by
     * postConstruct instead of being derived again.
     */
    @DatabaseField(columnName = "symbolicLinkFrom", dataType = DataType.SERIALIZABLE)
    private File _symbolicLinkFrom = null;

    private boolean _hasPostConstructed = false;
    /**
     * Not a database column, so only the public constructor sets it; instances loaded by ORMLite
     * keep it null.
     */
    private Resource _resource = null;

    /**
     * Getters in this class take only the read lock, while the write lock is exposed to
     * subclasses.
     */
    private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    protected final AtomicBoolean _hasLoadedDynamicContent = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedSharedResource = new AtomicBoolean(false);

    /**
     * Indexed for lookups by content; uniqueCombo together with _sharedResource lets each content
     * and shared resource pair appear at most once.
     */
    @DatabaseField(columnName = "dynamicContent", foreign = true, index = true, uniqueCombo = true)
    protected DynamicContent _dynamicContent;

    /**
     * When loaded by ORMLite this foreign field holds only the id, which getSharedResource later
     * replaces with the full row.
     */
    @DatabaseField(columnName = "sharedResource", foreign = true, uniqueCombo = true)
    private UnversionedReference<SharedResource> _sharedResource;

    // Default constructor required for ORMLite
    DynamicContentSharedResource()
    {
        // This entity is an ormlite entity, mark it as persisted
        _persisted.set(true);
    }

    public DynamicContentSharedResource(DynamicContent dynamicContent, Resource resource, UnversionedReference<SharedResource> sharedResource)
    {
        _dynamicContent = dynamicContent;
        _resource = resource;
        _sharedResource = sharedResource;
    }

    @Override
    public boolean shouldPostConstruct()
    {
        return !_hasPostConstructed;
    }

    public UnversionedReference<SharedResource> getSharedResource()
    {
        synchronized (_hasLoadedSharedResource)
        {
            // getAndSet lets only the first call query, and holding the flag's monitor makes
            // concurrent first callers wait until the replacement is done; later calls go straight
            // to the read.
            if (!_hasLoadedSharedResource.getAndSet(true))
            {
                if (_sharedResource != null)
                {
                    synchronized (UnversionedReference.DATABASE_LOCK)
                    {
                        try
                        {
                            // If the query throws, the id-only reference stays and the flag
                            // remains set, so there is no retry; if no row matches, the field
                            // becomes null.
                            _sharedResource = UnversionedReference.getDao().queryForId(_sharedResource.getEntityId());
                        }
                        catch (SQLException e)
                        {
                            DpsLog.e(DpsLogCategory.DATABASE, e);
                        }
                    }
                }
            }
        }

        _readLock.lock();
        try
        {
            return _sharedResource;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public File getSymbolicLinkFrom()
    {
        _readLock.lock();
        try
        {
            return _symbolicLinkFrom;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    @Override
    public void postConstruct()
    {
        _hasPostConstructed = true;

        // A new instance has no link yet and derives one from the Resource given to the public
        // constructor.
        if (_symbolicLinkFrom == null)
        {
            _symbolicLinkFrom = _sharedResourceUtils.createSymbolicLinkFrom(_resource);
        }

        _changedSignal = _signalFactory.createSignal();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation()
    {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation)
    {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation)
    {
        _operationOwnerDelegate.operationComplete(operation);

    }

    @Override
    public boolean validateKey(ModificationKey key)
    {
        return _operationOwnerDelegate.validateKey(key);
    }
}
