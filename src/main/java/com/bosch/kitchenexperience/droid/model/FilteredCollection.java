/*
 * Presents a filtered view of an unfiltered Collection: metadata, entitlement, refresh, update and
 * paging calls are passed straight to that collection, while this object keeps its own local
 * storage id, last access time, pin state, download flags and root folders. Those per-filter
 * fields are copied from a FilteredCollectionData record when constructed and written back to it
 * on persist(), after the unfiltered collection persists itself. Setters take a ModificationKey,
 * change fields under the inherited write lock and clear the _persisted flag only when a value
 * really changes. postConstruct() creates this object's change signal and subscribes it to the
 * unfiltered collection's signal, so changes made there are re-dispatched here. The chunk list is
 * a filtered wrapper over the unfiltered collection's chunks, driven by the record's visibility
 * map.
 */
package com.bosch.kitchenexperience.droid.model;

import android.content.Context;

import com.bosch.kitchenexperience.droid.collectionview.controller.LoadAtTarget;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EdgeAuthToken;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.RefreshEntitlementsOperation;
import com.bosch.kitchenexperience.droid.operation.RefreshOffersOperation;
import com.bosch.kitchenexperience.droid.operation.collection.CollectionLoadElementsOperation;
import com.bosch.kitchenexperience.droid.operation.collection.CollectionLoadMoreElementsOperation;
import com.bosch.kitchenexperience.droid.operation.pinning.ClearPinFlagsOperation;
import com.bosch.kitchenexperience.droid.operation.pinning.PinCollectionPagedChunksOperation;
import com.bosch.kitchenexperience.droid.operation.pinning.SetPinInProgressOperation;
import com.bosch.kitchenexperience.droid.operation.pinning.SetPinnedOperation;
import com.bosch.kitchenexperience.droid.operation.pinning.SetPinnedWithErrorOperation;
import com.bosch.kitchenexperience.droid.operation.pinning.UnpinCollectionOperation;
import com.bosch.kitchenexperience.droid.operation.refresh.EntityRefreshOperation;
import com.bosch.kitchenexperience.droid.persistence.ModelObjectCache;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParserException;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

/**
 * Ids have the form "FilteredCollection::::" + selfHref + "::::" + hash, so one unfiltered
 * collection can have several filtered views, one for each visibility hash.
 */
public class FilteredCollection extends Collection implements Purgeable {

    /**
     * setPinState assigns a single mask rather than OR-ing masks, and isPinStateSet compares with
     * ==, so a stored value of 2 matches PINNED only, even though the masks are distinct bits.
     */
    public static enum PinState {
        NONE(0),
        PIN_IN_PROGRESS(1),
        PINNED(2),
        PINNED_WITH_ERROR(4),
        PIN_IN_PROGRESS_SILENT(8);

        /**
         * This value is what _pinState holds, what PropertyChange reports as old and new values,
         * and what is written to FilteredCollectionData.
         */
        public final int mask;

        PinState(int mask) {
            this.mask = mask;
        }
    }

    /**
     * Bit masks kept in _downloadFlags; setDownloaded only combines BROWSE_PAGE with other bits,
     * while the other parts replace the whole value.
     */
    public static enum DownloadPart {
        NOTHING(0),
        DOWNLOAD_INITIATED(1),
        BROWSE_PAGE(2),
        PURGE_IN_PROGRESS(4);

        public final int mask;

        DownloadPart(int mask) {
            this.mask = mask;
        }
    }

    /**
     * Backing record for the per-filter fields; read once in the constructor, written back by
     * saveDataToPersistedFields during persist(), and also the source of the visibility map.
     */
    private final FilteredCollectionData _filteredCollectionData;
    /**
     * Built lazily by getChunks() and rebuilt by setSideloadedCollectionElements, so it always
     * wraps the unfiltered collection's chunks as they were at the time it was built.
     */
    private FilteredCollectionChunks _filteredChunks;
    /**
     * Target of almost every delegating method; its change signal is forwarded to this object's
     * signal from postConstruct().
     */
    private Collection _unfilteredCollection = null;
    /**
     * Lets only one getOrCreate* method at a time scan the current operations and call the
     * factory.
     */
    private final Object _operationLock = new Object();

    /**
     * These six fields mirror FilteredCollectionData and are read under _readLock and written
     * under _writeLock, both inherited.
     */
    protected File _tempRoot;
    protected File _root;
    protected String _localStorageId;
    protected long _lastAccessedTime;
    protected int _pinState;
    /**
     * Holds a combination of DownloadPart masks; for example 3 means DOWNLOAD_INITIATED plus
     * BROWSE_PAGE.
     */
    protected int _downloadFlags;

    /**
     * Set by the Dagger members injector, which then injects the Collection members as well.
     */
    @Inject DatabaseUtils _databaseUtils;

    /**
     * With selfHref h and hash x the result is "FilteredCollection::::h::::x"; a null
     * contentVisibilityResponse gives "FilteredCollection::::h::::NO_HASH". isSame builds the same
     * string, so both must keep this format.
     */
    public static String generateId(CollectionDescriptor desc) {
        return "FilteredCollection::::" + desc.selfHref + "::::" +
                (desc.contentVisibilityResponse == null ? "NO_HASH" : desc.contentVisibilityResponse.hash);
    }

    /**
     * The object is not usable for signals until postConstruct() runs; when the data is null only
     * an error is logged, and _id and the per-filter fields keep their defaults.
     */
    public FilteredCollection(Collection collection, FilteredCollectionData filteredCollectionData) {
        _unfilteredCollection = collection;
        _filteredCollectionData = filteredCollectionData;
        if(_filteredCollectionData == null) {
            DpsLog.e(DpsLogCategory.MODEL, "FilteredCollectionData is null");
        } else {
            loadDataFromPersistedFields();
        }
    }

    public Collection getEdsCollection() {
        return _unfilteredCollection;
    }

    public FilteredCollectionData getFilteredCollectionData() {
        return _filteredCollectionData;
    }

    /**
     * Visibility is looked up by the unfiltered collection's entity id: no map, or no entry for
     * that id, counts as visible; otherwise the stored Boolean decides.
     */
    public boolean isVisible() {
        HashMap<String, Boolean> visibilityMap = _filteredCollectionData.getVisibilityMap();

        if(visibilityMap == null) {
            return true;
        } else if (!visibilityMap.containsKey(getEntityId())){
            return true;
        } else {
            return visibilityMap.get(getEntityId());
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

    public File getTempRoot() {
        _readLock.lock();
        try {
            return _tempRoot;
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

    /**
     * Only a real change clears _persisted, so writing the same time twice costs no database
     * write; unlike setPinState, no change signal is dispatched.
     */
    public void setLastAccessedTime(ModificationKey key, long lastAccessedTime) {
        if(!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try {
            if(_lastAccessedTime != lastAccessedTime) {
                _lastAccessedTime = lastAccessedTime;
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

    /**
     * Every bit part asked for must be set; for example, flags 3 pass (DOWNLOAD_INITIATED,
     * BROWSE_PAGE) but fail PURGE_IN_PROGRESS, since 3 & 4 is 0. NOTHING returns true as soon as
     * the flags are 0.
     */
    public boolean isDownloaded(DownloadPart ... parts) {
        _readLock.lock();
        try {
            // The empty-argument check runs after the lock is taken, so the finally block still
            // releases it when the exception is thrown.
            if(parts.length == 0) {
                throw new IllegalArgumentException("Must specify at least one part");
            }
            for(DownloadPart part : parts) {
                switch (part) {
                    case NOTHING:
                        if(_downloadFlags == 0) {
                            return true;
                        }
                        break;
                    case DOWNLOAD_INITIATED:
                    case BROWSE_PAGE:
                    case PURGE_IN_PROGRESS:
                        if( (_downloadFlags & part.mask) == 0) {
                            return false;
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled download part: " + part);
                }
            }
            return true;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * NOTHING, DOWNLOAD_INITIATED and PURGE_IN_PROGRESS replace all flags; BROWSE_PAGE is added to
     * them, so DOWNLOAD_INITIATED then BROWSE_PAGE gives 3.
     */
    public void setDownloaded(ModificationKey key, DownloadPart ... parts) {
        // Parts are applied in order, so (BROWSE_PAGE, DOWNLOAD_INITIATED) leaves 1, because the
        // later replacement wipes the added bit; empty parts change nothing and throw nothing.
        if(!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try {
            // Comparing with the old value keeps an unchanged result from marking the object
            // dirty.
            final int preUpdate = _downloadFlags;
            for (DownloadPart part : parts) {
                switch (part) {
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case PURGE_IN_PROGRESS:
                        _downloadFlags = part.mask;
                        break;
                    case BROWSE_PAGE:
                        _downloadFlags |= part.mask;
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
     * Exact match, not a bit test: with a pin state of 2, asking for NONE or PIN_IN_PROGRESS
     * returns false.
     */
    public boolean isPinStateSet(PinState pinState) {
        _readLock.lock();
        try {
            return _pinState == pinState.mask;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The change record is built while holding the write lock, but dispatched after the lock is
     * released, so handlers can read this object without blocking; nothing is dispatched when the
     * state is unchanged.
     */
    public void setPinState(ModificationKey key, Object signalCaller, PinState pinState) {
        if(!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<Collection>> propertyChanges = new ArrayList<PropertyChange<Collection>>();
        _writeLock.lock();
        try {
            final int currentPinState = _pinState;
            _pinState = pinState.mask;
            if (currentPinState != _pinState) {
                // Listeners receive the old and new masks as ints, plus the caller object that was
                // passed in, so they can ignore their own changes.
                propertyChanges.add(new PropertyChange<Collection>(this, "pinState", currentPinState, _pinState, signalCaller));
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
        if (!propertyChanges.isEmpty()) {
            _changedSignal.dispatch(propertyChanges);
        }
    }


    /**
     * Returns the first current operation of this type, else a new one from the factory; when one
     * is reused, the isSilent argument is ignored.
     */
    public SetPinInProgressOperation getOrCreateSetPinInProgressOperation(boolean isSilent) {
        synchronized(_operationLock) {
            for(Operation<?> currentOperation : getCurrentOperations().values()) {
                if(currentOperation instanceof SetPinInProgressOperation) {
                    return (SetPinInProgressOperation) currentOperation;
                }
            }
            return _operationFactory.createSetCollectionPinInProgressOperation(this, isSilent);
        }
    }

    /**
     * Same reuse rule as above; each getOrCreate method checks only for its own operation type, so
     * a pin and an unpin operation can be current together.
     */
    public SetPinnedOperation getOrCreateSetPinnedOperation() {
        synchronized(_operationLock) {
            for(Operation<?> currentOperation : getCurrentOperations().values()) {
                if(currentOperation instanceof SetPinnedOperation) {
                    return (SetPinnedOperation) currentOperation;
                }
            }
            return _operationFactory.createSetCollectionPinnedOperation(this);
        }
    }

    public SetPinnedWithErrorOperation getOrCreateSetPinnedWithErrorOperation() {
        synchronized(_operationLock) {
            for(Operation<?> currentOperation : getCurrentOperations().values()) {
                if(currentOperation instanceof SetPinnedWithErrorOperation) {
                    return (SetPinnedWithErrorOperation) currentOperation;
                }
            }
            return _operationFactory.createSetCollectionPinnedWithErrorOperation(this);
        }
    }

    public ClearPinFlagsOperation getOrCreateClearPinFlagsOperation() {
        synchronized(_operationLock) {
            for(Operation<?> currentOperation : getCurrentOperations().values()) {
                if(currentOperation instanceof ClearPinFlagsOperation) {
                    return (ClearPinFlagsOperation) currentOperation;
                }
            }
            return _operationFactory.createClearPinFlagsOperation(this);
        }
    }

    public PinCollectionPagedChunksOperation getOrCreatePinPagedChunksOperation() {
        synchronized(_operationLock) {
            for (Operation<?> currentOperation : getCurrentOperations().values()) {
                if (currentOperation instanceof PinCollectionPagedChunksOperation) {
                    return (PinCollectionPagedChunksOperation) currentOperation;
                }
            }
            return _operationFactory.createPinCollectionPagedChunksOperation(this);
        }
    }

    public UnpinCollectionOperation getOrCreateUnpinOperation() {
        synchronized(_operationLock) {
            for(Operation<?> currentOperation : getCurrentOperations().values()) {
                if(currentOperation instanceof UnpinCollectionOperation) {
                    return (UnpinCollectionOperation) currentOperation;
                }
            }
            return _operationFactory.createUnpinCollectionOperation(this);
        }
    }

    /**
     * _id comes from FilteredCollectionData.getCollectionId() in the constructor, not from
     * generateId.
     */
    public String getId() {
        return _id;
    }

    /**
     * This string is the prefix that generateId and isSame put in front of the id.
     */
    public String getType() {
        return "FilteredCollection";
    }

    /**
     * Descriptive fields are read from the unfiltered collection on each call, so they never drift
     * from it and are not stored here.
     */
    public String getSelfHref() {
        return _unfilteredCollection.getSelfHref();
    }

    public String getEntityId() {
        return _unfilteredCollection.getEntityId();
    }

    public String getLatestVersionHref() {
        return _unfilteredCollection.getLatestVersionHref();
    }

    public String getName() {
        return _unfilteredCollection.getName();
    }

    public String getVersion() {
        return _unfilteredCollection.getVersion();
    }

    public Date getPublished() {
        return _unfilteredCollection.getPublished();
    }

    public Date getCreated() {
        return _unfilteredCollection.getCreated();
    }

    public Date getModified() {
        return _unfilteredCollection.getModified();
    }

    public void setEdgeAuthToken(EdgeAuthToken edgeAuthToken) {
        _unfilteredCollection.setEdgeAuthToken(edgeAuthToken);
    }

    public EdgeAuthToken getEdgeAuthToken() {
        return _unfilteredCollection.getEdgeAuthToken();
    }

    public Boolean isShell() {
        return _unfilteredCollection.isShell();
    }

    public boolean isSideloaded() {
        return _unfilteredCollection.isSideloaded();
    }

    public UnversionedReference<Publication> getPublication() {
        return _unfilteredCollection.getPublication();
    }

    /**
     * Search collections are never persisted, neither the unfiltered one nor this view.
     */
    public void persist() throws SQLException {
        if(_unfilteredCollection.isSearch()) {
            return;
        }

        // The unfiltered collection is always persisted first; this view's fields are written only
        // when compareAndSet finds them dirty, so two concurrent calls write them at most once.
        _unfilteredCollection.persist();

        if(_persisted.compareAndSet(false, true)) {
            // Set the original set of fields
            saveDataToPersistedFields();
            _filteredCollectionData.persist();
        }
    }

    /**
     * A filtered view matches a descriptor only when the full id, hash included, is equal.
     */
    public boolean isSimilar(EntityDescriptor descriptor) {
        return isSame(descriptor);
    }

   /**
    * The cast throws ClassCastException for a descriptor that is not a CollectionDescriptor.
    */
   public boolean isSame(EntityDescriptor descriptor) {
       CollectionDescriptor collectionDescriptor = (CollectionDescriptor) descriptor;

       // The hash is used only when isFilterable() is true: selfHref h with hash x gives
       // "FilteredCollection::::h::::x", otherwise "FilteredCollection::::h::::NO_HASH".
       final String id = getType() + "::::" + collectionDescriptor.selfHref
               + "::::" + (collectionDescriptor.isFilterable() ? collectionDescriptor.contentVisibilityResponse.hash : "NO_HASH");
       return getId().equals(id);

   }

    public String getTitle() {
        return _unfilteredCollection.getTitle();
    }

    public String getShortTitle() {
        return _unfilteredCollection.getShortTitle();
    }

    public String getAbstract() {
        return _unfilteredCollection.getAbstract();
    }

    public String getShortAbstract() {
        return _unfilteredCollection.getShortAbstract();
    }

    public String getCategory() {
        return _unfilteredCollection.getCategory();
    }

    public String getDepartment() {
        return _unfilteredCollection.getDepartment();
    }

    public String getAuthor() {
        return _unfilteredCollection.getAuthor();
    }

    public String getAuthorUrl() {
        return _unfilteredCollection.getAuthorUrl();
    }

    public boolean isAd() {
        return _unfilteredCollection.isAd();
    }

    public DynamicSizedImageHref getDynamicThumbnailHref() {
        return _unfilteredCollection.getDynamicThumbnailHref();
    }

    public String getSocialSharingUrl() {
        return _unfilteredCollection.getSocialSharingUrl();
    }

    public List<String> getProductIds() {
        return _unfilteredCollection.getProductIds();
    }

    public boolean isEntitled() {
        return _unfilteredCollection.isEntitled();
    }

    public boolean isEntitled(boolean acceptExpiredEntitlements) {
        return _unfilteredCollection.isEntitled(acceptExpiredEntitlements);
    }

    public boolean hasEntitlement() {
        return _unfilteredCollection.hasEntitlement();
    }

    public RefreshEntitlementsOperation refreshEntitlements() {
        return _unfilteredCollection.refreshEntitlements();
    }

    public RefreshOffersOperation refreshOffers() {
        return _unfilteredCollection.refreshOffers();
    }

    @Override
    public boolean isSearch() {
        return _unfilteredCollection.isSearch();
    }

    public String getSearchKeyword() {
        return _unfilteredCollection.getSearchKeyword();
    }

    public List<String> getKeywords() {
        return _unfilteredCollection.getKeywords();
    }


    public EntityRefreshOperation refresh() {
        return _unfilteredCollection.refresh();
    }

    /**
     * Updates go to the unfiltered collection. Its changes reach this collection's own signal
     * through _unfilteredChangedHandler unless doNotSendSignal is set.
     */
    public List<PropertyChange<Collection>> updateWith(ModificationKey modificationKey, Object signalCaller, EntityDescriptor descriptor, boolean doNotSendSignal) {
        // FIXME: Should we update the filtered collection?
        return _unfilteredCollection.updateWith(modificationKey, signalCaller, descriptor, doNotSendSignal);
    }

    /**
     * Hands the unfiltered collection's changes on to this collection's signal, including those of
     * a refresh(), which runs on the unfiltered collection and updates it in place.
     */
    private final Signal.Handler<List<PropertyChange<Collection>>> _unfilteredChangedHandler = new Signal.Handler<List<PropertyChange<Collection>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Collection>> changes) {
            // Empty change lists are dropped so listeners of this view are not woken for nothing.
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }
    };

    /**
     * Parsing belongs to the unfiltered collection; a filtered view has no descriptor format of
     * its own.
     */
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        return _unfilteredCollection.jsonToDescriptor(json);
    }


    /**
     * The signal is created before subscribing to the unfiltered collection, so the first
     * forwarded change already has a signal to dispatch on.
     */
    public void postConstruct() {
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
        _unfilteredCollection.getChangedSignal().add(_unfilteredChangedHandler);
        // Registers this view in the model object cache under FilteredCollection.class and its id;
        // a failure is only logged, and set-up continues.
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(FilteredCollection.class, getId(), this);
        } catch(SQLException sqle) {
            DpsLog.e(DpsLogCategory.DATABASE, sqle, "Failed to add a Collection to the ModelObjectCache");
        }
        createElementAddedSignal();
    }

    public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk pagedChunkToAppendTo, ISignalingPagedChunk.LoadMoreOption option) {
        return _unfilteredCollection.loadMoreElements(pagedChunkToAppendTo, option);
    }

    /**
     * The collection argument is ignored: this view is passed instead, so the unfiltered
     * collection loads on this view's behalf.
     */
    public CollectionLoadElementsOperation loadAtAsync(Collection collection, LoadAtTarget loadAtTarget) {
        return _unfilteredCollection.loadAtAsync(this, loadAtTarget);
    }

    /**
     * Runs on the filtered chunk list, building it first if needed, so only visible elements are
     * loaded into position.
     */
    public void loadAtSync(LoadAtTarget loadAtTarget) throws Throwable {
        getChunks().loadAt(loadAtTarget);
    }

    /**
     * The filtered chunks are rebuilt after the new elements are set, so the wrapper covers the
     * unfiltered collection's new chunks rather than the old ones.
     */
    public void setSideloadedCollectionElements(List<CollectionElement> elements) {
        _unfilteredCollection.setSideloadedCollectionElements(elements);
        _filteredChunks = _entityFactory.createFilteredCollectionChunks(
                (CollectionChunks) _unfilteredCollection.getChunks(),
                _filteredCollectionData.getVisibilityMap(),
                _signalFactory
        );
    }

    /**
     * The unfiltered chunk list must be a CollectionChunks for the cast; the visibility map
     * decides which of its elements this view shows.
     */
    public IChunkList getChunks() {
        _readLock.lock();
        try {
            if (_filteredChunks == null) {
                _filteredChunks = _entityFactory.createFilteredCollectionChunks(
                        (CollectionChunks) _unfilteredCollection.getChunks(),
                        _filteredCollectionData.getVisibilityMap(),
                        _signalFactory
                );
            }
            return _filteredChunks;
        } finally {
            _readLock.unlock();
        }
    }

    public Collection.OpenTo getOpenTo() {
        return _unfilteredCollection.getOpenTo();
    }

    public boolean isPinnable() {
        return _unfilteredCollection.isPinnable();
    }

    public boolean isHorizontalNavigationEnabled() {
        return _unfilteredCollection.isHorizontalNavigationEnabled();
    }

    public Collection.ReadingPosition getReadingPosition() {
        return _unfilteredCollection.getReadingPosition();
    }

    public String getFindElementHref() {
        return _unfilteredCollection.getFindElementHref();
    }

    public DynamicSizedImageHref getDynamicBackgroundHref() {
        return _unfilteredCollection.getDynamicBackgroundHref();
    }

    public String getBackgroundHref() {
        return _unfilteredCollection.getBackgroundHref();
    }

    public Layout getLayout() {
        return _unfilteredCollection.getLayout();
    }

    /**
     * Builds the matrix under the unfiltered collection's read lock, taken before the matrix lock:
     * a refresh holds the unfiltered collection's write lock while its chunks' signals build this
     * matrix, so the other order (the matrix lock, then the read lock for the layout) deadlocks.
     */
    @Override
    public void initializeMatrix() {
        _unfilteredCollection._readLock.lock();
        try {
            super.initializeMatrix();
        } finally {
            _unfilteredCollection._readLock.unlock();
        }
    }

    public boolean isDistilled(final Context context) {
        return _unfilteredCollection.isDistilled(context);
    }

    public HashMap<String, String> getRestrictedContentMetadataMap() {
        return _unfilteredCollection.getRestrictedContentMetadataMap();
    }

    public int incrementViewCount() {
        return _unfilteredCollection.incrementViewCount();
    }

    /**
     * The question is answered by the parent, which owns the filtered views.
     */
    public boolean hasFilteredCollection(String hash) {
        return _unfilteredCollection.hasFilteredCollection(hash);
    }

    /**
     * Filtered views cannot nest: all three overloads log an error and return null, so callers
     * must handle null.
     */
    public FilteredCollection getOrCreateFilteredCollection(String id) {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor descriptor) {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData data) {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    /**
     * Called only from persist() once the dirty flag is taken; _id is not written back, so the
     * record's collection id stays as loaded.
     */
    private void saveDataToPersistedFields() {
        _filteredCollectionData.setLocalStorageId(_localStorageId);
        _filteredCollectionData.setLastAccessedTime(_lastAccessedTime);
        _filteredCollectionData.setPinState(_pinState);
        _filteredCollectionData.setRoot(_root);
        _filteredCollectionData.setTempRoot(_tempRoot);
        _filteredCollectionData.setDownloadFlags(_downloadFlags);
    }

    /**
     * Called only from the constructor with non-null data; also sets _id, which getId() returns
     * from then on.
     */
    private void loadDataFromPersistedFields() {
        this._id = _filteredCollectionData.getCollectionId();
        _localStorageId = _filteredCollectionData.getLocalStorageId();
        _lastAccessedTime = _filteredCollectionData.getLastAccessedTime();
        _pinState = _filteredCollectionData.getPinState();
        _root = _filteredCollectionData.getRoot();
        _tempRoot = _filteredCollectionData.getTempRoot();
        _downloadFlags = _filteredCollectionData.getDownloadFlags();
    }
}
