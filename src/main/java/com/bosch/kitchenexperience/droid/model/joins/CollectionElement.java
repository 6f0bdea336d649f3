/*
 * A database row that ties one content element to a parent Collection at a given chunk and index,
 * together with a card template and a remembered scroll position. Dagger injects the static
 * PersistenceManager that builds the shared DAO, and the instance SignalFactory, executor and
 * EntityFactory; postConstruct must run after injection and before any setter that dispatches the
 * changed signal. On rows read from the database, the collection and card template are reloaded by
 * id on first access. The content element is resolved lazily: a sideloaded element is returned
 * directly, versioned types are queried once and memoized, and unversioned types are read through
 * an UnversionedReference. Setters mark the row dirty, persist writes only dirty rows not marked
 * unpersisted, and a read-write lock guards field access.
 */
package com.bosch.kitchenexperience.droid.model.joins;

import com.bosch.kitchenexperience.droid.collectionview.controller.NavigationController;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Banner;
import com.bosch.kitchenexperience.droid.model.Card;
import com.bosch.kitchenexperience.droid.model.CardTemplate;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.ScrollPosition;
import com.bosch.kitchenexperience.droid.model.enums.EntityType;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationOwner;
import com.bosch.kitchenexperience.droid.operation.OperationOwnerDelegate;
import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.bosch.kitchenexperience.droid.persistence.Persistent;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Implementation-agnostic representation of an Element in a Collection
 */
@DatabaseTable
public class CollectionElement implements OperationOwner, Persistent
{
    /**
     * Created on the first getDao call from the static PersistenceManager, then reused by every
     * instance.
     */
    static Dao<CollectionElement, Integer> _dao = null;

    /** Lock for operations on the CollectionElement table. */
    public static final Object DATABASE_LOCK = new Object();

    //region database fields

    @DatabaseField(generatedId = true)
    private int _id;

    /**
     * chunkId, index and collectionId together are unique, so one collection cannot hold two
     * elements at the same chunk and index.
     */
    @DatabaseField(columnName = "chunkId", indexName = "contentQueryIndex", uniqueCombo = true)
    private int _chunkId;

    @DatabaseField(columnName = "index", indexName = "contentQueryIndex", uniqueCombo = true)
    private int _index;

    /**
     * On rows read back, getCollection replaces this reference with a full query by its id the
     * first time it is called.
     */
    @DatabaseField(columnName = "collectionId", foreign = true, uniqueCombo = true, indexName = "contentQueryIndex")
    private Collection _collection;

    /**
     * An identifier for the CollectionElement's content element. This is either the content element's ID (for articles and banners) or its entity ID
     * (for collections).
     */
    @DatabaseField(columnName = "contentElementId", indexName = "contentQueryIndex")
    private String _contentElementIdentifier;

    /**
     * Decides isVersioned and, as a string, selects the table that ContentElement.queryById
     * searches.
     */
    @DatabaseField(columnName = "contentElementType")
    private EntityType _contentElementType;

    @DatabaseField(columnName = "sortValue")
    private String _sortValue = null;

    /**
     * Reloaded by id on first getCardTemplate call, the same way as the collection.
     */
    @DatabaseField(columnName = "cardTemplateId", foreign = true)
    private CardTemplate _cardTemplate;

    /**
     * Stored as a serialized value; postConstruct drops it if the loaded position is invalid.
     */
    @DatabaseField(columnName = "scrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition;

    //endregion database fields

    // CollectionElements can contain a reference to an Unversioned Content Element. CollectionElements that contain Unversioned Content Elements have a
    // changeable content descriptor.
    private UnversionedReference<ContentElement> _unversionedContentElement = null;

    // If a collection element is versioned, its ContentElement is queried once and memoized here.
    private ContentElement<?> _versionedContentElement = null;

    /**
     * Set by postConstruct, so shouldPostConstruct returns true only until the first postConstruct
     * call.
     */
    private boolean _hasPostConstructed = false;

    /**
     * Filled by the static injection class; getDao cannot work before that has happened.
     */
    @Inject
    static PersistenceManager _persistenceManager = null;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    EntityFactory _entityFactory;

    /**
     * Guards the fields below; the lazy reloads of collection and card template use their own
     * flags as monitors and only read the result under this lock.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * Created in postConstruct; setScrollPosition, setReady and setPaywallShown dispatch on it, so
     * they depend on postConstruct having run.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<CollectionElement>>> _changedSignal;

    private Card _card = null;

    /**
     * Holds the operation tracking that the OperationOwner methods pass through to.
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    /**
     * False after the ORMLite constructor so the first getter reloads the full object; the public
     * constructor sets both true because it receives complete objects.
     */
    private final AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedCollection = new AtomicBoolean(false);
    private final AtomicBoolean _hasCreatedCard = new AtomicBoolean(false);
    /**
     * True means no unsaved changes: setters clear it and persist sets it back before writing.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * Once true, persist never writes this row again and unpersist does nothing more.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Not database fields; they live only in memory and are announced through the changed signal.
     */
    private boolean _isReady = false;
    private boolean _isPaywallShown = false;

    /**
     * Held outside the database fields, so a sideloaded element exists only in memory and
     * getContentElement returns it before any lookup.
     */
    private ContentElement<?> _sideloadedContentElement = null;

    /**
     * Standard default constructor for ORMLite.
     */
    CollectionElement()
    {
        super();
        _sortValue = null;
        _unversionedContentElement = null;
        _versionedContentElement = null;
        // A row just read from the database has nothing new to save, so it starts clean.
        _persisted.set(true);
    }

    /**
     * Creates a CollectionElement for the given content element. Sideloaded content elements are kept locally rather than loaded from the database.
     */
    public CollectionElement(Collection containerCollection, ContentElement<?> element, int chunkId,
            int index, String sortValue, CardTemplate cardTemplate, boolean persisted)
    {
        super();

        _collection = containerCollection;
        // Memoized up front, so versioned lookups need no query and postConstruct can build an
        // unversioned reference from it.
        _versionedContentElement = element;
        _contentElementIdentifier = getIdentifier(element);
        _contentElementType  = EntityType.parse(element);
        _chunkId = chunkId;
        _index = index;
        _sortValue = sortValue;
        _cardTemplate = cardTemplate;
        // The given collection and template are already complete, so the lazy reload in the
        // getters is skipped.
        _hasLoadedCardTemplate.set(true);
        _hasLoadedCollection.set(true);
        // For example persisted=false sets _unpersisted true: persist never writes the row, and
        // unpersist finds the flag already set and deletes nothing.
        _unpersisted.set(!persisted);

        if (element.isSideloaded())
        {
            _sideloadedContentElement = element;
        }
    }

    @Override
    public boolean shouldPostConstruct()
    {
        return !_hasPostConstructed;
    }

    /**
     * Gets the appropriate identifier to associate this CollectionElement with its content element.
     *
     * @param element The CollectionElement's content element.
     * @return The identifier that should be associated with the CollectionElement referencing the given content element.
     */
    private String getIdentifier(ContentElement element)
    {
        // Articles, banners and dynamic banners are keyed by getId, collections by getEntityId;
        // any other type yields null as identifier.
        if (element instanceof Article)
        {
            return element.getId();
        }
        else if (element instanceof Banner)
        {
            return element.getId();
        }
        else if (element instanceof DynamicBanner)
        {
            return element.getId();
        }
        else if (element instanceof Collection)
        {
            return element.getEntityId();
        }
        else
        {
            return null;
        }
    }

    public Collection getCollection()
    {
        // getAndSet flips the flag before querying, so a concurrent second caller waits on this
        // monitor and then skips, and a failed query is not tried again, leaving the id-only
        // reference in place.
        synchronized (_hasLoadedCollection)
        {
            if (!_hasLoadedCollection.getAndSet(true))
            {
                if (_collection != null)
                {
                    // Access to the Collection table is serialized on that class's lock.
                    synchronized (Collection.DATABASE_LOCK)
                    {
                        try
                        {
                            _collection = _collection.getDao().queryForId(_collection.getId());
                        }
                        catch (SQLException e)
                        {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Collection from Database");
                        }
                    }
                }
            }
        }
        
        _readLock.lock();
        try
        {
            return _collection;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Requires _persistenceManager to be injected; the DAO is made on first call and kept.
     */
    public static Dao<CollectionElement, Integer> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(CollectionElement.class, Integer.class);
        }

        return _dao;
    }

    /**
     * Gets the ContentElement referred to by this CollectionElement.
     */
    public ContentElement<?> getContentElement()
    {
        ContentElement<?> element = null;
        
        // Sideloaded elements skip the lock and the database entirely.
        if (_sideloadedContentElement != null)
        {
            element = _sideloadedContentElement;
        }
        else
        {
            _readLock.lock();
            try
            {
                if (isVersioned())
                {
                    // Queried once; if the query throws, the field stays null, null is returned
                    // and the next call queries again.
                    if (_versionedContentElement == null)
                    {
                        _versionedContentElement = ContentElement.queryById(_contentElementIdentifier, _contentElementType.toString());
                    }

                    element = _versionedContentElement;
                }
                else
                {
                    // Unversioned elements return the reference's current value, which can differ
                    // between calls; the reference itself may be loaded here.
                    element = getUnversionedReference().getCurrent();
                }
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem getting a ContentElement");
            }
            finally
            {
                _readLock.unlock();
            }
        }
        
        return element;
    }

    /**
     * Get whether the contents of this CollectionElement can change over time. This does not refer to whether the content element may receive a free update.
     * @return True if the contents of this CollectionElement are static, false otherwise.
     */
    public boolean isVersioned()
    {
        boolean versioned = false;
        _readLock.lock();
        try
        {
            // VIEW and FILTERED_COLLECTION are unversioned, VIEW also logging a warning; every
            // other type counts as versioned.
            switch(_contentElementType)
            {
                case VIEW:
                    DpsLog.w(DpsLogCategory.MODEL, "CollectionElement contains an unfiltered collection");
                    break;
                case FILTERED_COLLECTION:
                    break;
                default:
                    versioned = true;
                    break;
            }
        }
        finally
        {
            _readLock.unlock();
        }
        return versioned;
    }

    public void setChunkId(int chunkId)
    {
        _writeLock.lock();
        try
        {
            _chunkId = chunkId;
            // Marks the row dirty so the next persist writes the new value.
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    public int getChunkId()
    {
        _readLock.lock();
        try
        {
            return _chunkId;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public int getIndex()
    {
        _readLock.lock();
        try
        {
            return _index;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void setIndex(int index)
    {
        _writeLock.lock();
        try
        {
            _index = index;
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }
    
    /**
     * Only banners and dynamic banners are not viewable; a null content element counts as viewable
     * because instanceof is false for null.
     */
    public boolean isViewable()
    {
        ContentElement<?> contentElement = getContentElement();

        return !(contentElement instanceof Banner) && !(contentElement instanceof DynamicBanner);
    }

    public int getId()
    {
        _readLock.lock();
        try
        {
            return _id;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getSortValue()
    {
        _readLock.lock();
        try
        {
            return _sortValue;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public CardTemplate getCardTemplate()
    {
        synchronized (_hasLoadedCardTemplate)
        {
            // Same one-time reload as getCollection, under the CardTemplate table lock.
            if (!_hasLoadedCardTemplate.getAndSet(true))
            {
                if (_cardTemplate != null)
                {
                    synchronized (CardTemplate.DATABASE_LOCK)
                    {
                        try
                        {
                            _cardTemplate = _cardTemplate.getDao().queryForId(_cardTemplate.getId());
                        }
                        catch (SQLException e)
                        {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
                        }
                    }
                }
            }
        }
        
        _readLock.lock();
        try
        {
            return _cardTemplate;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Signal<List<PropertyChange<CollectionElement>>> getChangedSignal()
    {
        return _changedSignal;
    }

    /**
     * Gets a reference to this CollectionElement's unversioned content element, loading it from the database if needed.
     */
    public UnversionedReference<ContentElement> getUnversionedReference()
    {
        // Loaded by the content element identifier when not already set by postConstruct; on
        // SQLException it stays null, null is returned and a later call tries again.
        if (_unversionedContentElement == null)
        {
            try
            {
                synchronized (UnversionedReference.DATABASE_LOCK)
                {
                    _unversionedContentElement = UnversionedReference.getDao().queryForId(_contentElementIdentifier);
                }
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Unversioned Collection reference form the Database");
            }
        }
        
        return _unversionedContentElement;
    }
    
    /**
     * Persists the CollectionElement on the background thread
     */
    public void backgroundPersist()
    {
        // persist runs on the injected executor; a SQLException is only logged at debug level and
        // not rethrown.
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
                    DpsLog.d(DpsLogCategory.DATABASE, "Fail to persist CollectionElement");
                }
            }
        });
    }

    public void resetScrollPosition()
    {
        // With a null position and forceSignalDispatch false, an existing position is cleared and
        // marked dirty but no signal is dispatched; the cleared value is then written in the
        // background.
        this.setScrollPosition(null, new NavigationController.ScrollDescriptor(this, false), false);
        backgroundPersist();

    }
    
    /**
     * Sets the current scroll position into the collection
     * @param newPosition The scroll position in the list that can be saved
     * @param scrollDescriptor A descriptor providing context which allows clients to optimize handling of the dispatched signal.
     * @param forceSignalDispatch Whether the changed signal is dispatched regardless of the change.
     */
    public void setScrollPosition(ScrollPosition newPosition, NavigationController.ScrollDescriptor scrollDescriptor, boolean forceSignalDispatch)
    {
        // A non-null invalid position is logged and ignored, leaving state untouched; null means
        // clear.
        if ((newPosition != null) && !newPosition.isValid())
        {
            DpsLog.e(DpsLogCategory.MODEL, "Scroll position is invalid. Ignoring. %s", newPosition);
        }
        else
        {
            boolean requiresDispatch = forceSignalDispatch;

            _writeLock.lock();

            // Captured under the write lock so the dispatched change carries the value that was
            // replaced.
            ScrollPosition oldPosition = _scrollPosition;

            try
            {
                // Both null: nothing changes. Both set and unequal: replace, and dispatch only if
                // the interval/index window differs. Exactly one null: replace and mark dirty, but
                // dispatch only when forced.
                if ((_scrollPosition != null) || (newPosition != null))
                {
                    if ((_scrollPosition != null) && (newPosition != null))
                    {
                        if (!_scrollPosition.equals(newPosition))
                        {
                            // A signal is needed if the interval/index window has changed (unless it was forced).
                            requiresDispatch |= !_scrollPosition.equalsIntervalIndexWindow(newPosition);

                            _scrollPosition = newPosition;
                            _persisted.set(false);
                        }
                    }
                    else
                    {
                        _scrollPosition = newPosition;
                        _persisted.set(false);
                    }
                }
            }
            finally
            {
                _writeLock.unlock();
            }

            // Logs the element name when memoized, else the reference's entity id, else the raw
            // identifier.
            if (_versionedContentElement != null )
            {
                DpsLog.v(DpsLogCategory.MODEL, "CollectionElement %s setScrollPosition %s", _versionedContentElement.getName(), _scrollPosition);
            }
            else
            {
                DpsLog.v(DpsLogCategory.MODEL, "CollectionElement %s setScrollPosition %s", (_unversionedContentElement != null) ? _unversionedContentElement.getEntityId() : _contentElementIdentifier, _scrollPosition);
            }

            if (requiresDispatch)
            {
                // When forced with an equal or unchanged position, old and new values in the
                // change are the same.
                _changedSignal.dispatch(PropertyChange.createList(this, "scrollPosition", oldPosition, newPosition, scrollDescriptor));
            }
        }
    }

    public ScrollPosition getScrollPosition()
    {
        _readLock.lock();
        try
        {
            return _scrollPosition;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void setReady(boolean isReady)
    {
        List<PropertyChange<CollectionElement>> changeList = null;

        // A change list is built only when the value differs, so setting the same value again
        // dispatches nothing.
        if (isReady != _isReady)
           {
            changeList = PropertyChange.createList(this, "isReady", _isReady, isReady);
            _isReady = isReady;
           }

        if ((changeList != null) && !changeList.isEmpty())
        {
            _changedSignal.dispatch(changeList);
        }
    }

    public boolean isReady()
    {
        return _isReady;
    }

    public void setPaywallShown(boolean isPaywallShown)
    {
        List<PropertyChange<CollectionElement>> changeList = null;

        // Same rule as setReady: repeating the current value dispatches nothing.
        if (isPaywallShown != _isPaywallShown)
           {
            changeList = PropertyChange.createList(this, "isPaywallShown", _isPaywallShown, isPaywallShown);
            _isPaywallShown = isPaywallShown;
           }

        if ((changeList != null) && !changeList.isEmpty())
        {
            _changedSignal.dispatch(changeList);
        }
    }

    public boolean isPaywallShown()
    {
        return _isPaywallShown;
    }

    /**
     * Returns true if the required data is available to update the underlying content element, otherwise false.
     * @see UnversionedReference#canUpdate()
     */
    public boolean canUpdate()
    {
        // Versioned elements never update; others ask their reference, loading it first if needed.
        return this.isVersioned() ? false : this.getUnversionedReference().canUpdate();
    }

    @Override
    public void postConstruct()
    {
        // Marks construction done so shouldPostConstruct reports false afterwards.
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();

        // Applies to elements built from a content element of an unversioned type; the shared
        // reference is keyed by that element's entity id.
        if ((_versionedContentElement != null) && !this.isVersioned())
        {
            _unversionedContentElement = _entityFactory.getOrCreateUnversionedReference(_versionedContentElement.getEntityId(), _versionedContentElement);
        }

        // The invalid position is cleared in memory only; the row is not marked dirty by this
        // step.
        if ((_scrollPosition != null) && !_scrollPosition.isValid())
        {
            DpsLog.e(DpsLogCategory.MODEL, "We persisted an invalid scroll position to a CollectionElement. Clearing scroll position. %s", _scrollPosition);
            _scrollPosition = null;
        }
    }

    /**
     * Returns true if the CollectionElement should be persisted to the database, otherwise false.
     */
    private boolean shouldPersist()
    {
        // Search-based collections are ephemeral entities.
        return (_collection == null) || !_collection.isSearch();
    }

    @Override
    public void persist() throws SQLException
    {
        // Elements of search collections are never written or deleted; the raw _collection field
        // is checked without loading it.
        if (shouldPersist())
        {
            _readLock.lock();
            try
            {
                // The dirty flag is flipped before writing, so a write that throws is not repeated
                // by a later persist unless a setter marks the row dirty again.
                if (!_persisted.getAndSet(true))
                {
                    // Rows marked unpersisted are skipped even when dirty.
                    if (!_unpersisted.get())
                    {
                        synchronized (DATABASE_LOCK)
                        {
                            getDao().createOrUpdate(this);
                        }
                    }
                }
            }
            finally
            {
                _readLock.unlock();
            }
        }
        
    }

    public void unpersist() throws SQLException
    {
        if (shouldPersist())
        {
            _writeLock.lock();
            try
            {
                // The delete happens at most once; afterwards _unpersisted stays true and blocks
                // every later persist.
                if (!_unpersisted.getAndSet(true))
                {
                    synchronized (DATABASE_LOCK)
                    {
                        getDao().delete(this);
                    }
                    //set persisted to true because we should no longer be persisting to the db due to unpersisted
                    _persisted.set(true);
                }
            }
            finally
            {
                _writeLock.unlock();
            }
        }
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation()
    {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation)
    {
        // Registration and completion are serialized under the write lock;
        // getCurrentStateChangingOperation and validateKey call the delegate without it.
        _writeLock.lock();
        try
        {
            _operationOwnerDelegate.registerOperation(operation);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    @Override
    public void operationComplete(Operation<?> operation)
    {
        _writeLock.lock();
        try
        {
            _operationOwnerDelegate.operationComplete(operation);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    @Override
    public boolean validateKey(ModificationKey key)
    {
        return _operationOwnerDelegate.validateKey(key);
    }

    /**
     * Returns true if this CollectionElement has no parent Collection and is not sideloaded.
     */
    public boolean isTopLevelCollection()
    {
        // Reads the raw _collection field, so no database load is triggered.
        return (_collection == null) && (_sideloadedContentElement == null);
    }
}
