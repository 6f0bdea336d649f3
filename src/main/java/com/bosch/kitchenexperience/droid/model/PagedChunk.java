/*
 * Holds one contiguous run of a collection's elements. It is stored as an ORMLite row with its
 * total size, page size and previous/next page links, while its CollectionElement rows are loaded
 * lazily from their own table. A chunk is filled by init, either from a parsed elements descriptor
 * or from a ready list, and grows through loadMore, which fetches a neighbouring page over HTTP,
 * parses it and passes it to consumeDescriptor. consumeDescriptor creates the elements, renumbers
 * indices, persists in batches, updates the links and asks the owning chunk list to merge
 * overlaps. handleUpdate then notifies that list and dispatches the elements-added signal. A
 * read/write lock guards the links and persistence, and a separate monitor guards the element
 * lists.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.LayoutCardTemplate;
import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.BannerDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.ContentDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.DynamicBannerDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.ElementsDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LinkDescriptor;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationOwnerDelegate;
import com.bosch.kitchenexperience.droid.operation.VersionedEntityMimeTypes;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;
import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.bosch.kitchenexperience.droid.persistence.Persistent;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParserException;
import com.bosch.kitchenexperience.droid.utils.ExceptionUtils;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import okhttp3.ResponseBody;

@DatabaseTable
public class PagedChunk implements Persistent, ISignalingPagedChunk, Iterable<CollectionElement>
{
 
    /**
     * The database assigns this on the first insert, and it stays 0 for a chunk that was never
     * stored. New collection elements record this value as their chunk id.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    protected int _id;
  
    /**
     * Set once in init, either from the descriptor's total item count or to Integer.MAX_VALUE when
     * that count is absent. Later pages do not change it.
     */
    @DatabaseField(columnName = "totalSize")
    private int _totalSize;
  
    @DatabaseField(columnName = "pageSize")
    private int _pageSize;

    @DatabaseField(columnName = "prevPage")
    private String _prevPage;

    @DatabaseField(columnName = "nextPage")
    private String _nextPage;

    /**
     * Foreign column that stores only the collection's id. postConstruct uses it to reach the
     * collection's chunk list.
     */
    @DatabaseField(columnName = "collectionId", foreign = true)
    private Collection _collection;

    /**
     * Static, so these are shared by every chunk. getDao and the _elementsAddedSignal initializer
     * both need them set before use.
     */
    @Inject static PersistenceManager _persistenceManager;
    @Inject static SignalFactory _signalFactory;

    /**
     * Guards the page links and the persist/unpersist transitions. The element lists use
     * _elementsLock instead.
     */
    final protected ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    final protected Lock _readLock = _lock.readLock();
    final protected Lock _writeLock = _lock.writeLock();

    final private Object _elementsLock = new Object();
    private boolean _hasPostConstructed = false;
    /**
     * When _persisted is true there is nothing to write: the no-argument constructor and persist
     * set it, while init and the link setters clear it. When _unpersisted is true, persist returns
     * without writing; it is set by unpersist, or at construction when the chunk is created as not
     * persisted.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    private IChunkList _chunks;

    /**
     * Created on the first getDao call and then shared by all chunks.
     */
    static Dao<PagedChunk, String> _dao = null;
    public static final Object DATABASE_LOCK = new Object();

    /**
     * isComplete recomputes this only while it is false, so once it becomes true it stays true.
     */
    private boolean _isComplete = false;

    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject EntityFactory _entityFactory;
    @Inject SettingsService _settingsService;
    @Inject BackgroundExecutor _executor;
    @Inject DatabaseUtils _databaseUtils;

    // always use getElements()! lazy loading
    private final LinkedList<CollectionElement> _elements = new LinkedList<CollectionElement>();
    /**
     * False means _elements has not yet been filled from the database. The list-based constructor
     * and init(List) set it to true, so chunks built in memory never run the query.
     */
    private final AtomicBoolean _hasLoadedElements = new AtomicBoolean(false);

    /**
     * Created from the static _signalFactory during construction, so static injection must happen
     * before any PagedChunk is instantiated.
     */
    private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal = _signalFactory.createSignal();
    private final LinkedList<CollectionElement> _viewableElements = new LinkedList<CollectionElement>();
    private AtomicBoolean _hasLoadedViewableElements = new AtomicBoolean(false);

    /**
     * Tracks the operation that currently owns this chunk; loadMore calls validateKey against it.
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    @Inject EntitlementHelper _entitlementHelper;
    @Inject EntitlementService _entitlementService;
    @Inject ExceptionUtils _exceptionUtils;

    public static Dao<PagedChunk, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(PagedChunk.class);
        }

        return _dao;
    }

    /**
     * Used when ORMLite reads a row back. Marking the chunk persisted stops persist from rewriting
     * a row that was just loaded, and the elements are queried on first access.
     */
    public PagedChunk()
    {
        // needed by ormlite
        _persisted.set(true);
    }
  
    /**
     * chunks must not be null, because its collection is read here. Passing persisted as false
     * sets _unpersisted, so persist never writes this chunk.
     */
    public PagedChunk(CollectionChunks chunks, boolean persisted)
    {
        this._chunks = chunks;
        this._collection = chunks.getCollection();
        _unpersisted.set(!persisted);
        _hasLoadedElements.set(true);
    }

    public void init(ElementsDescriptor elementDesc)
    {
        // With INIT the element list is still empty, so new elements are appended from index 0 and
        // both links are set. handleUpdate then passes the update to the chunk list without
        // sending a signal.
        PagedChunkUpdater chunkUpdater = consumeDescriptor(elementDesc, LoadMoreOption.INIT);
        handleUpdate(chunkUpdater);

        // without a total number of items the size is treated as unbounded
        if (elementDesc.totalNumberOfItems != null) {
            this._totalSize = elementDesc.totalNumberOfItems;
        } else {
            this._totalSize = Integer.MAX_VALUE;
        }

        // Counts every descriptor received, including ones skipped for lacking a card template, so
        // the page size can exceed the number of elements actually added.
        _pageSize = elementDesc.elements.size();

        // only now is it safe to persist
        _persisted.set(false);
    }

    /**
     * Adopts an already built list. Total size and page size both become its length, for example
     * 12 and 12 for a list of 12, and the page links are left unchanged.
     */
    public void init(List<CollectionElement> elements)
    {
        synchronized (_elementsLock)
        {
            _hasLoadedElements.set(true);
            _elements.clear();
            _elements.addAll(elements);
        }

        _totalSize = _elements.size();
        _pageSize = _totalSize;

        // only now is it safe to persist
        _persisted.set(false);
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

    public String getPrevPage()
    {
        _readLock.lock();
        try
        {
            return _prevPage;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void setPrevPage(String prevPage)
    {
        _writeLock.lock();
        try
        {
            _prevPage = prevPage;
            // Clearing the flag lets the next persist call write the new link.
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    public String getNextPage()
    {
        _readLock.lock();
        try
        {
            return _nextPage;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void setNextPage(String nextPage)
    {
        _writeLock.lock();
        try
        {
            _nextPage = nextPage;
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    @Override
    public void postConstruct()
    {
        // Runs after ORMLite has loaded the row. If the constructor did not supply a chunk list,
        // it is taken from the foreign collection when that collection is present.
        _hasPostConstructed = true;

        if (_chunks == null)
        {
            if (_collection != null)
            {
                _chunks = _collection.getChunks();
            }
        }
    }

    @Override
    public boolean shouldPostConstruct()
    {
        return !_hasPostConstructed;
    }

    @Override
    public void persist() throws SQLException
    {
        // Chunks that have no collection, or belong to a search collection, are never written to
        // or deleted from the database.
        if (_collection == null || _collection.isSearch())
        {
            return;
        }

        _readLock.lock();

        try
        {
            // getAndSet lets only one of several concurrent readers perform the write. For
            // example, after setNextPage the first persist call writes the row and a second call
            // returns at once. The flag is set even when _unpersisted makes the call return.
            if (_persisted.getAndSet(true) || _unpersisted.get())
            {
                return;
            }

            // DATABASE_LOCK serializes access to the shared PagedChunk DAO across all instances.
            synchronized (DATABASE_LOCK)
            {
            	getDao().createOrUpdate(this);
            }
        }
        finally
        {

            _readLock.unlock();
        }
    }

    public void unpersist() throws SQLException
    {
        if (_collection == null || _collection.isSearch())
        {
            return;
        }

        // The write lock excludes persist calls, which hold the read lock, so a delete cannot
        // interleave with a createOrUpdate on the same chunk.
        _writeLock.lock();

        try
        {
            if (_unpersisted.getAndSet(true))
            {
                return; // already unpersisted
            }

            synchronized (DATABASE_LOCK)
            {
            	getDao().delete(this);
            }

            _persisted.set(true);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    public LinkedList<CollectionElement> getElements()
    {
        synchronized (_elementsLock)
        {
            // The flag is set before the query runs. If the query throws, the error is logged, the
            // list keeps its previous contents and later calls do not retry.
            if (!_hasLoadedElements.getAndSet(true))
            {
                synchronized (CollectionElement.DATABASE_LOCK)
                {
                    try
                    {
                        // Rows must match both the collection and this chunk's id, and they are
                        // sorted by ascending index, so a row's list position follows its index.
                        List<CollectionElement> elements = CollectionElement.getDao().queryBuilder()
                                .orderBy("index", true)
                                .where()
                                .eq("collectionId", _collection)
                                .and()
                                .eq("chunkId", _id)
                                .query();

                        _elements.clear();
                        _elements.addAll(elements);
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionElements for Collection: %s", _collection);
                    }
                }
            }
        }

        // Returns the live internal list after the monitor has been released, and
        // consumeDescriptor mutates this same list in place.
        return _elements;
	}

    /**
     * To prevent concurrent modification exceptions when iterating this list - clone the
     * elements list.
     */
    public List<CollectionElement> getElementsClone()
    {
        synchronized (_elementsLock)
        {
            // getElements takes the same monitor again, which is allowed because Java's intrinsic
            // locks are reentrant.
            LinkedList<CollectionElement> elements = getElements();
            return new ArrayList<CollectionElement>(elements);
        }
    }

    @Override
    public LinkedList<CollectionElement> getViewableElements() {
        synchronized (_elementsLock) {
            // Built on first access. After that it changes only when updateViewableElementsList
            // runs, which consumeDescriptor calls when a page adds elements.
            if (!_hasLoadedViewableElements.getAndSet(true)) {
                updateViewableElementsList();
            }
        }
        return _viewableElements;
    }

    public void updateViewableElementsList() {
        synchronized (_elementsLock) {
            _viewableElements.clear();
            // Keeps the elements whose isViewable is currently true, in their existing order.
            for (CollectionElement ce : getElements()) {
                if (ce.isViewable()) {
                    _viewableElements.add(ce);
                }
            }
        }
    }

	public int currentSize()
	{
		return getElements().size();
	}

    public int currentViewableSize()
    {
        return getViewableElements().size();
    }

	public int totalSize()
	{
		return _totalSize;
	}

	public int pageSize()
	{
		return _pageSize;
	}

	public boolean isEmpty()
	{
		return getElements().isEmpty();
	}
    
    public CollectionElement getViewableElement(int index) {
        // The index counts only viewable elements, so it can differ from an element's own index
        // when some elements are hidden. An out-of-range index throws IndexOutOfBoundsException.
        return getViewableElements().get(index);
    }

    public Signal<ChunkElementsAddedData> getElementsAddedSignal()
    {
        return _elementsAddedSignal;
    }

    @Override
    public Iterator<CollectionElement> iterator()
    {
        return getElements().iterator();
    }

    @Override
    public boolean isComplete()
    {
        if (!_isComplete)
        {
            // The chunk is complete when neither direction has a page link left to load.
            _isComplete = getPrevPage() == null && getNextPage() == null;
        }

        return _isComplete;
    }

    @Override
    public void loadMore(ModificationKey key, LoadMoreOption option) throws DistributionException
    {
        // Only the caller holding the key of the currently registered operation may load more
        // elements.
        if (!this.validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        // Any option other than NEXT, including INIT, follows the previous-page link. If there is
        // no link in that direction, nothing is fetched and the call returns quietly.
        String loadMoreHref = (option == LoadMoreOption.NEXT ? getNextPage() : getPrevPage());

        if (loadMoreHref != null)
        {
            DpsLog.d(DpsLogCategory.CHUNKS, "Attempting to load more chunks in direction %s for collection \"%s\"", option, _collection == null ? null : _collection.getName());
            EntitlementHelper.TokenResponse tokenResponse = null;

            try {
                String fullUrl = _settingsService.createDeliveryUrl(loadMoreHref);
                String mimeType;
                // Search collections request their pages with a different media type.
                if (_collection.isSearch()) {
                    mimeType = VersionedEntityMimeTypes.SEARCH_ELEMENTS;
                } else {
                    mimeType = VersionedEntityMimeTypes.VIEW_ELEMENTS;
                }
                tokenResponse = _entitlementHelper.performMetadataHttpRequest(fullUrl, _collection, mimeType);

                ResponseBody body = tokenResponse.response.body();
                try {
                    // A non-success response throws BAD_RESPONSE with the HTTP status code, and
                    // the finally block closes the body in both cases.
                    if (tokenResponse.response.isSuccessful())
                    {
                        ElementsDescriptor elementsDescriptor = _entityParser.parseElements(body.byteStream());
                        PagedChunkUpdater chunkUpdater = consumeDescriptor(elementsDescriptor, option);
                        this.handleUpdate(chunkUpdater);
                    }
                    else
                    {
                        throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "There was a problem requesting a page from a paged collection", null, tokenResponse.requestUrl, tokenResponse.response.code());
                    }
                } finally {
                    if (body != null) {
                        body.close();
                    }
                }
            }
            catch (IOException e) {
                // IOExceptions from the request or from reading the body are converted by
                // ExceptionUtils into the method's declared exception.
                throw _exceptionUtils.convertIOException(e);
            }
            catch (EntityDeliveryServiceParserException e)
            {
                // A parse error can only come after the request has returned, so tokenResponse is
                // set by this point. -1 is passed in the status-code slot.
                throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, tokenResponse.requestUrl, -1);
            }
        }
    }

    /**
     * Turns a page descriptor into collection elements. With PREV they go in front and existing
     * indices shift up; otherwise they are appended. Descriptors without a "cardTemplate" link, or
     * of an unhandled type, are skipped. When nothing is left, only the paging links are updated.
     */
    private PagedChunkUpdater consumeDescriptor(ElementsDescriptor descriptor, LoadMoreOption option)
    {
        DpsLog.d(DpsLogCategory.CHUNKS, "Consuming elements descriptor containing %d elements and using option %s", descriptor.elements.size(), option);
        // The updater carries the load option now and, later, the list of added elements, for use
        // by the chunk list and handleUpdate.
        PagedChunkUpdater chunkUpdater = new PagedChunkUpdater(this, option);

        LinkedList<CollectionElement> collectionElementsAdded = new LinkedList<CollectionElement>();
        List<ContentElement> pagedElementsAdded = new ArrayList<ContentElement>();
        Map<ContentElement, ContentDescriptor> elementsAddedMap = new HashMap<ContentElement, ContentDescriptor>();

        // 1. Create all 'ContentElement's using the 'ContentDescriptor's
        for (ContentDescriptor contentDescriptor : descriptor.elements)
        {
            ContentElement<?> articleCreated = null;

            if (contentDescriptor instanceof ArticleDescriptor) {
                articleCreated = _entityFactory.getOrCreateArticle((ArticleDescriptor) contentDescriptor);
            }
            else if (contentDescriptor instanceof CollectionDescriptor) {
                articleCreated = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) contentDescriptor);
                _entityFactory.getAndUpdateUnversionedReference(articleCreated);
            }
            else if (contentDescriptor instanceof BannerDescriptor)
            {
                articleCreated = _entityFactory.getOrCreateBanner((BannerDescriptor) contentDescriptor);
            }
            else if (contentDescriptor instanceof DynamicBannerDescriptor)
            {
                articleCreated = _entityFactory.getOrCreateDynamicBanner((DynamicBannerDescriptor) contentDescriptor);
            }

            // A descriptor that matches none of the four types leaves articleCreated null and is
            // dropped.
            if (articleCreated != null)
            {
                LinkDescriptor cardLinkDesc = contentDescriptor.links.get("cardTemplate");
                if (cardLinkDesc != null) {

                    //We are only creating collection elements for items that have a cardTemplate
                    pagedElementsAdded.add(articleCreated);
                    // Keyed by the element, so if two descriptors resolve to equal elements, only
                    // the last descriptor is kept for the card lookup.
                    elementsAddedMap.put(articleCreated, contentDescriptor);
                }
            }
        }

        if (pagedElementsAdded.isEmpty())
        {
            DpsLog.d(DpsLogCategory.CHUNKS, "No valid elements were found in the descriptor. Not adding anything.");
            // Links in the loaded direction are updated even when no elements were added, so an
            // empty last page clears nextPage and ends paging.
            if (LoadMoreOption.NEXT == option || LoadMoreOption.INIT == option)
            {
                LinkDescriptor nextLink = descriptor.links != null ? descriptor.links.get("next") : null;
                setNextPage(nextLink != null ? nextLink.href : null);
            }
            if (LoadMoreOption.PREV == option || LoadMoreOption.INIT == option)
            {
                LinkDescriptor prevLink = descriptor.links != null ? descriptor.links.get("prev") : null;
                setPrevPage(prevLink != null ? prevLink.href : null);
            }
        }
        else
        {

            CollectionElement firstElementBeforeAdding = null;
            CollectionElement lastElementBeforeAdding = null;
            LinkedList<CollectionElement> allElements = getElements();

            // The boundary elements are captured before adding, so their indices can later locate
            // the new run.
            if (allElements != null && !allElements.isEmpty())
            {
                firstElementBeforeAdding = allElements.getFirst();
                lastElementBeforeAdding = allElements.getLast();
            }



            // 2. Calculate the insertion index based on the load option
            int startAtIndex = 0;
            if (LoadMoreOption.PREV == option)
            {
                // When we are adding in a previous page - we need to shift all the elements
                // 0..n over by how many new elements we are adding.
                int numberOfElementsToInsert = pagedElementsAdded.size();

                // For example, existing indices 0 to 9 with 3 new elements become 3 to 12. The new
                // elements then take indices 0 to 2, because startAtIndex stays 0.
                for (CollectionElement e : getElements())
                {
                    int indexBeforeModify = e.getIndex();
                    e.setIndex(indexBeforeModify + numberOfElementsToInsert);
                }

                //persist all those collectionElements to the database in a batch.
                _databaseUtils.persistCollectionElementsInBatch(getElements());
            }
            else
            {
                // Appends after the existing elements: with 10 present, the first new element gets
                // index 10 and list position 10.
                startAtIndex = getElements().size();
            }



            // 3. Link the articles, collection, and collectionElements.  Create the collectionElements.
            Map<String, CardTemplate> cardMap = new HashMap<String, CardTemplate>();
            // Card templates from the collection's layout are keyed by name. A card link whose
            // entityName matches no template passes a null template to createCollectionElement.
            for (LayoutCardTemplate layoutCardTemplate : _collection.getLayout().getCardTemplates())
            {
                CardTemplate cardTemplate = layoutCardTemplate.getCardTemplate();
                cardMap.put(cardTemplate.getName(), cardTemplate);
            }

            for (ContentElement contentElement : pagedElementsAdded)
            {
                ContentDescriptor elementDescriptor = elementsAddedMap.get(contentElement);
                LinkDescriptor cardLinkDesc = elementDescriptor.links.get("cardTemplate");
                CardTemplate cardTemplate = cardMap.get(cardLinkDesc.otherData.get("entityName"));

                CollectionElement collectionElement = _entityFactory.createCollectionElement(
                        _collection,
                        contentElement,
                        _id,
                        startAtIndex,
                        elementDescriptor.sortValue,
                        cardTemplate);

                // Index and list position advance together, so the new elements keep the
                // descriptor order.
                getElements().add(startAtIndex, collectionElement);
                startAtIndex++;

                collectionElementsAdded.add(collectionElement);
            }

            //4. Persist all the content elements
            _databaseUtils.persistContentElementsInBatch(pagedElementsAdded);

            // 5. Persist all the collectionElements
            _databaseUtils.persistCollectionElementsInBatch(collectionElementsAdded);

            // Update paging information
            if (LoadMoreOption.NEXT == option || LoadMoreOption.INIT == option)
            {
                LinkDescriptor nextLinkDescriptor = null;

                // If the next link is absent, nextPage is set to null, which marks that end as
                // reached.
                if (descriptor.links != null && descriptor.links.containsKey("next"))
                {
                    nextLinkDescriptor = descriptor.links.get("next");
                }

                setNextPage(nextLinkDescriptor != null ? nextLinkDescriptor.href : null);
            }

            if (LoadMoreOption.PREV == option || LoadMoreOption.INIT == option)
            {
                LinkDescriptor prevLinkDescriptor = null;

                if (descriptor.links != null && descriptor.links.containsKey("prev"))
                {
                    prevLinkDescriptor = descriptor.links.get("prev");
                }

                setPrevPage(prevLinkDescriptor != null ? prevLinkDescriptor.href : null);
            }


            // Merge the chunks if the paged chunk overlaps with other chunks!
            _chunks.mergeChunkIfOverlapped(chunkUpdater);

            // update the paged chunk
            try {
                // Failures are only logged, so the page still counts as loaded. This call writes
                // nothing when the chunk is already marked persisted or belongs to a search
                // collection.
                this.persist();
            }
            catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "persist chunk failed");
            }

            // determine which elements were added by this page
            List<CollectionElement> elementsAdded = null;

            // Finds the added elements from the indices captured before adding, and relies on each
            // index equalling the element's list position. For PREV, the old first element now has
            // index 3, so subList(0, 3) gives the new three. For NEXT, an old last index of 9 with
            // size 13 gives subList(10, 13). The result is a view of the live list.
            if (LoadMoreOption.PREV == option)
            {
                if (firstElementBeforeAdding == null)
                {
                    // When there were no elements before, every element is new.
                    elementsAdded = allElements;
                }
                else
                {
                    elementsAdded = allElements.subList(0, firstElementBeforeAdding.getIndex());
                }
            }
            else
            {
                if (lastElementBeforeAdding == null)
                {
                    elementsAdded = allElements;
                }
                else
                {
                    elementsAdded = allElements.subList(lastElementBeforeAdding.getIndex() + 1, allElements.size());
                }
            }

            // When nothing was added, the updater's elementsAdded stays null, so handleUpdate
            // sends no signal.
            if (elementsAdded.size() > 0) {
                updateViewableElementsList();
                chunkUpdater.elementsAdded = elementsAdded;

                final List<String> productIds = new ArrayList<String>();

                // Product ids come only from elements whose content is a Collection. The prefetch
                // runs on the background executor, so its IOException is only logged as a warning
                // and never reaches the caller.
                for (CollectionElement collectionElement : elementsAdded) {
                    ContentElement<?> contentElement = collectionElement.getContentElement();
                    if (contentElement instanceof Collection) {
                        productIds.addAll(contentElement.getProductIds());
                    }
                }

                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //Prefetch all entitlements for collections in the elementsAdded
                            _entitlementService.prefetchEntitlements(productIds);
                        } catch (IOException e) {
                            DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Failed to prefetch entitlements for new page");
                        }
                    }
                });
            }
        }

        return chunkUpdater;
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

    @Override
    public String toString() {
        // Reads _elements directly rather than calling getElements, so toString never triggers a
        // database query. The size can therefore show 0 before the elements are loaded.
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(this.getClass().getSimpleName());
        builder.append(":");
        builder.append(this.hashCode());
        builder.append(", collection=");
        builder.append((_collection == null ? null : _collection.getName()));
        builder.append(", id=");
        builder.append(_id);
        builder.append(", size:");
        builder.append(_elements.size());
        builder.append("]");

        return builder.toString();
    }

    private void handleUpdate(PagedChunkUpdater chunkUpdate) {
        // The chunk list is notified on every update, including INIT. The signal fires only for
        // NEXT or PREV with added elements, placed at the FRONT for PREV and at the BACK
        // otherwise.
        this._chunks.handleUpdate(chunkUpdate);

        // do not signal the addition for the initial chunk or when nothing was added
        if(LoadMoreOption.INIT == chunkUpdate.loadOption || chunkUpdate.elementsAdded == null) {
            return;
        }

        ChunkElementsAddedData addedData = new ChunkElementsAddedData(
                this,
                chunkUpdate.elementsAdded,
                (chunkUpdate.loadOption == LoadMoreOption.PREV ? ChunkElementsAddedData.LocationAdded.FRONT : ChunkElementsAddedData.LocationAdded.BACK));

        this._elementsAddedSignal.dispatch(addedData);
    }
}
