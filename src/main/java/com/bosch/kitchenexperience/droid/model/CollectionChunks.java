/*
 * Keeps, for one collection, an ordered list of paged chunks of collection elements, plus signals
 * that tell listeners when chunks are added, removed or merged. The list is loaded from the
 * database on first access and kept sorted by the sort value of each chunk's first element. New
 * chunks come from descriptors, from find-element or get-entity HTTP lookups, or from the local
 * cache, and are persisted after they are inserted. Overlapping neighbours are merged in two
 * steps: mergeChunkIfOverlapped splices the elements and records the absorbed chunks in the
 * PagedChunkUpdater, then handleUpdate announces and deletes them. Changes to the list happen
 * under _chunksLock.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.collectionview.controller.LoadAt;
import com.bosch.kitchenexperience.droid.collectionview.controller.LoadAtTarget;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.model.enums.EntityType;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.ContentDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.ElementsDescriptor;
import com.bosch.kitchenexperience.droid.operation.VersionedEntityMimeTypes;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;
import com.bosch.kitchenexperience.droid.operation.helpers.CollectionDependencyHelper;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParserException;
import com.bosch.kitchenexperience.droid.utils.ExceptionUtils;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Only the collection id is written by writeObject; the collection itself, the chunk list and the
 * injected services are not part of the serialized form.
 */
public class CollectionChunks implements IChunkList, Serializable {

    /**
     * Also written explicitly as the first value of the stream by writeObject; readObject reads it
     * back and ignores it.
     */
    private static final long      serialVersionUID = 1;
    @Inject
    EntityDeliveryServiceParser    _entityParser;
    @Inject
    EntityFactory                  _entityFactory;
    @Inject
    HttpUtils                      _httpUtils;
    @Inject
    SettingsService                _settingsService;
    @Inject
    DatabaseUtils                  _databaseUtils;
    @Inject
    ExceptionUtils                 _exceptionUtils;
    @Inject
    CollectionDependencyHelper     _helper;

    /**
     * Static and filled by CollectionChunks$$StaticInjection; it must be set before any instance
     * is constructed, because the three signal field initializers below call createSignal on it.
     */
    @Inject
    static SignalFactory _signalFactory;

    @Inject
    EntitlementHelper      _entitlementHelper;

    /**
     * Kept alongside _collection so that getCollection can reload the collection by id whenever
     * _collection is null.
     */
    private String        _collectionId = null;
    private Collection    _collection   = null;

    /**
     * Chunks ordered by the ascending sort value of their first element; always modify it while
     * holding _chunksLock, and reach it through getChunksInternal so that the lazy database load
     * happens first.
     */
    private final LinkedList<ISignalingPagedChunk>               _chunks                 = new LinkedList<ISignalingPagedChunk>();
    private final Object                                         _chunksLock             = new Object();

    /**
     * Flipped to true by the first getChunksInternal call and also used as that method's monitor,
     * so the database load runs at most once per instance.
     */
    private final AtomicBoolean                                  _hasLoadedChunks        = new AtomicBoolean(false);

    private final SignalFactory.SignalImpl<PropertyChange<IChunkList>>  _chunkMergedSignal      = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<ISignalingPagedChunk>        _chunkAddedSignal       = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<ISignalingPagedChunk>        _chunkRemovedSignal     = _signalFactory.createSignal();

    /**
     * The collection must be non-null, since its id is read straight away; no chunks are loaded
     * until the list is first accessed.
     */
    public CollectionChunks(Collection collection) {
        _collection = collection;
        _collectionId = collection.getId();
    }

    /**
     * Builds a chunk for a page of elements through the factory, inserts it at its sorted position
     * and fires the chunk-added signal through addChunkSorted.
     */
    public PagedChunk createPagedChunk(ElementsDescriptor descriptor) {
        PagedChunk chunk = _entityFactory.createSignalingChunk( this, descriptor);
        addChunkSorted(chunk);

        return chunk ;
    }

    public PagedChunk createPagedChunk(List<CollectionElement> collectionElements) {
        PagedChunk chunk = _entityFactory.createSignalingChunk( this, collectionElements);
        addChunkSorted(chunk);

        return chunk ;
    }

    /**
     * Returns the live list rather than a copy, so callers that iterate over it synchronize on
     * _chunksLock. The flag is set before the query runs, so when the query throws SQLException
     * the load is not tried again and the list keeps whatever it held.
     */
    private LinkedList<ISignalingPagedChunk> getChunksInternal() {

        synchronized (_hasLoadedChunks) {
            if (!_hasLoadedChunks.getAndSet(true)) {
                Collection collection = getCollection();
                synchronized( PagedChunk.DATABASE_LOCK ) {
                    try {

                        // Rows come back in id order; the two-argument addChunkSorted then places
                        // each one by first sort value and fires a chunk-added signal for each. It
                        // is called directly on _chunks to avoid re-entering this method.
                        List<PagedChunk> chunks = PagedChunk.getDao().queryBuilder().orderBy( "id", true ).where().eq( "collectionId", collection ).query();

                        if (chunks != null) {
                            for (PagedChunk chunk : chunks) {
                                addChunkSorted( chunk, _chunks);
                            }
                        }
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionChunk for Collection: %s", _collectionId);
                    }
                }
            }

            return _chunks ;
        }
    }

    @Override
    public List<ISignalingPagedChunk> getChunks() {
        // Returns a snapshot, so the caller can iterate it while chunks are inserted or removed
        // elsewhere.
        LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
        return new ArrayList<ISignalingPagedChunk>(chunks);
    }

    @Override
    public ISignalingPagedChunk getLeadingChunk() {
        // The leading chunk is the first chunk, in list order, that has no previous page; the
        // method returns null when every chunk has one or the list is empty.
        LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
        synchronized (_chunksLock) {
            Iterator<ISignalingPagedChunk> iterator = chunks.iterator();
            while (iterator.hasNext()) {
                ISignalingPagedChunk chunk = iterator.next();
                if (chunk.getPrevPage() == null) {
                    return chunk;
                }
            }
            return null;
        }
    }

    public Collection getCollection() {
        // Double-checked load under Collection.DATABASE_LOCK. When the query fails the error is
        // logged and null is returned, and _collection stays null, so the next call queries again.
        if (_collection == null) {
            synchronized (Collection.DATABASE_LOCK) {
                if (_collection == null) {
                    try {
                        _collection = Collection.getDao().queryForId(_collectionId);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load Collection: %s", _collectionId);
                    }
                }
            }
        }

        return _collection;
    }

    @Override
    public ISignalingPagedChunk loadAt(LoadAtTarget loadAtTarget) throws Throwable {
        ISignalingPagedChunk newChunk = null;

        // Each of the three load types is handled in its own branch; any other type leaves
        // newChunk null. Network and parse failures in the first two branches propagate as
        // exceptions.
        if (LoadAt.Type.LOAD_VIA_FIND_ELEMENT == loadAtTarget.type) {
            // Looks for the target by name among chunks already in memory first, so a request goes
            // out only when no loaded chunk contains it.
            newChunk = findChunk(loadAtTarget.target);
            if (newChunk == null) {
                EntityType targetType = EntityType.parse(loadAtTarget.target.type.name);
                String findElementHref = _httpUtils.createFindElementHref(getCollection(), targetType, loadAtTarget.target.name);
                ElementsDescriptor newDescriptor = findElement(findElementHref, getCollection());
                if (newDescriptor != null) {
                    // The ElementsDescriptor overload builds a chunk from the returned page of
                    // elements.
                    newChunk = createPagedChunk(newDescriptor);
                }
            }

        } else if (LoadAt.Type.LOAD_VIA_GET_ENTITY == loadAtTarget.type) {
            EntityType targetType = EntityType.parse(loadAtTarget.target.type.name);
            String getEntityPath = _httpUtils.createGetEntityHref(targetType, loadAtTarget.target.name, _settingsService.getSegmentName());
            ContentDescriptor descriptor = getEntity(getEntityPath, loadAtTarget);
            if (descriptor != null)
                newChunk = createPagedChunk(descriptor);

        } else if (LoadAt.Type.LOAD_VIA_LOCAL_CACHE == loadAtTarget.type) {
            // Throws NOT_FOUND instead of returning null when nothing is stored locally for the
            // target.
            newChunk = loadFromLocalCache(loadAtTarget);

        }

        return newChunk;
    }

    @Override
    public void mergeChunkIfOverlapped(PagedChunkUpdater chunkUpdater) {

        ISignalingPagedChunk.LoadMoreOption loadOption = chunkUpdater.loadOption;
        ISignalingPagedChunk thisChunk = chunkUpdater.thisChunk;
        ISignalingPagedChunk nextChunk = null;
        ISignalingPagedChunk prevChunk = null;
        ISignalingPagedChunk currChunk = null;

        synchronized (_chunksLock) {
            ListIterator<ISignalingPagedChunk> iterator = _chunks.listIterator();

            boolean inList = false;

            // After this scan, if thisChunk is in the list, prevChunk is the chunk before it (null
            // if thisChunk is first) and nextChunk the one after it (null if it is last).
            while (iterator.hasNext()) {
                prevChunk = currChunk;
                currChunk = iterator.next();
                if (currChunk == thisChunk) {
                    inList = true;
                    if (iterator.hasNext()) {
                        nextChunk = iterator.next();
                    }
                    break;
                }
            }

            // For INIT the chunk's elements may have just been loaded, so its stored position can
            // be out of date and its neighbours are worked out again.
            if (ISignalingPagedChunk.LoadMoreOption.INIT == loadOption) {
                // currChunk is reset before the re-add scan. In the other branch prevChunk and
                // currChunk carry over from the first scan, and prevChunk is reassigned as the scan advances.
                if (inList) {
                    // Re-add this chunk into the chunk list and find out the previous and next chunk
                    if (nextChunk != null) {
                        // Step back over nextChunk so that remove() takes thisChunk
                        iterator.previous();
                        iterator.previous();
                    }
                    // Without a nextChunk, the last element returned was thisChunk from next(), so
                    // remove() deletes it directly.
                    iterator.remove();
                    // Re-inserts by the current first sort value; because the chunk was just
                    // removed, the contains check in addChunkSorted passes and the chunk-added
                    // signal fires again.
                    addChunkSorted(thisChunk);
                    // Positions may have changed, so a fresh scan finds the new neighbours.
                    iterator = _chunks.listIterator();
                    currChunk = null;
                    while (iterator.hasNext()) {
                        prevChunk = currChunk;
                        currChunk = iterator.next();
                        if (currChunk == thisChunk) {
                            if (iterator.hasNext()) {
                                nextChunk = iterator.next();
                            } else {
                                // Clears the value left by the first scan when thisChunk now sits
                                // last.
                                nextChunk = null;
                            }
                            break;
                        }
                    }
                } else {
                    // Find the chunk whose first sort value is larger than this chunk's first sort value
                    // and the chunk just before it.
                    String sortValue = thisChunk.getElements().getFirst().getSortValue();
                    // Sort values are compared as strings with compareTo, so the order is
                    // lexicographic. Example: first values "b", "d", "f" and thisChunk first "c"
                    // give prevChunk = the "b" chunk and nextChunk = the "d" chunk.
                    iterator = _chunks.listIterator() ;
                    while (iterator.hasNext()) {
                        prevChunk = currChunk;
                        currChunk = iterator.next();
                        // Requires each chunk in the list to have at least one element; getFirst
                        // on an empty LinkedList throws NoSuchElementException.
                        String current_sortValue = currChunk.getElements().getFirst().getSortValue();
                        if (current_sortValue.compareTo(sortValue) > 0) {
                            nextChunk = currChunk;
                            break;
                        }
                    }
                }
            }

            // Let's check whether we need to merge the previous chunk
            if (prevChunk != null && (ISignalingPagedChunk.LoadMoreOption.PREV == loadOption || ISignalingPagedChunk.LoadMoreOption.INIT == loadOption)) {
                // The chunks overlap when the previous chunk's last value is at or past
                // thisChunk's first value; for example, last "m" against first "k" gives a merge.
                // A null last value skips the merge.
                String collectionElemSortValue = prevChunk.getElements().getLast().getSortValue();
                String chunkSortValue = thisChunk.getElements().getFirst().getSortValue();
                if (collectionElemSortValue != null && collectionElemSortValue.compareTo(chunkSortValue) >= 0) {
                    mergePreviousChunkIntoNextChunk((PagedChunk) prevChunk, (PagedChunk) thisChunk, chunkUpdater);
                }
            }

            // Let's check whether we need to merge the next chunk
            if (nextChunk != null && (ISignalingPagedChunk.LoadMoreOption.NEXT == loadOption || ISignalingPagedChunk.LoadMoreOption.INIT == loadOption)) {
                // The chunks overlap when the next chunk's first value is at or before thisChunk's
                // last value; for example, first "p" against last "q" gives a merge.
                String firstSortValue = nextChunk.getElements().getFirst().getSortValue();
                String lastSortValue = thisChunk.getElements().getLast().getSortValue();
                if (firstSortValue != null && firstSortValue.compareTo(lastSortValue) <= 0) {
                    mergeNextChunkIntoPreviousChunk((PagedChunk) nextChunk, (PagedChunk) thisChunk, chunkUpdater);
                }
            }
        }
    }

    @Override
    public void handleUpdate(PagedChunkUpdater chunkUpdater) {

        // For INIT, inserts thisChunk if it is not already in the list; when it is, addChunkSorted
        // returns early without firing a signal.
        if (ISignalingPagedChunk.LoadMoreOption.INIT == chunkUpdater.loadOption) {
            addChunkSorted( chunkUpdater.thisChunk );
        }

        if (chunkUpdater.prevChunkMerged != null) {

            // The merged signal, carrying the absorbed chunk and thisChunk, goes out before the
            // removal, so listeners see the merge before the chunk-removed signal.
            _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunkMerge", chunkUpdater.prevChunkMerged, chunkUpdater.thisChunk, this));
            // removeChunk will dispatch chunk removed signal
            removeChunk(chunkUpdater.prevChunkMerged);
            // A failed database delete is only logged; the chunk has already left the in-memory
            // list.
            try {
                ((PagedChunk)chunkUpdater.prevChunkMerged).unpersist();
            }
            catch ( SQLException ex ) {
                DpsLog.e(DpsLogCategory.DATABASE, ex, "Failed to unpersist chunk %d", chunkUpdater.prevChunkMerged.getId() );
            }

        }

        if (chunkUpdater.nextChunkMerged != null) {

            _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunkMerge", chunkUpdater.nextChunkMerged, chunkUpdater.thisChunk, this));
            // removeChunk will dispatch chunk removed signal
            removeChunk(chunkUpdater.nextChunkMerged);
            try {
                ((PagedChunk)chunkUpdater.nextChunkMerged).unpersist();
            }
            catch ( SQLException ex ) {
                DpsLog.e(DpsLogCategory.DATABASE, ex, "Failed to unpersist chunk %d", chunkUpdater.nextChunkMerged.getId() );
            }
        }
    }

    /**
     * Splices prevChunk onto the front of nextChunk. Example: prev [a,b,c] and next [b,c,d,e] give
     * a trim point c; b and c are removed from next, a, b and c are prepended, and the result is
     * [a,b,c,d,e] with indexes 0 to 4. If no element of next matches prev's last value, nothing
     * changes and status is left unset.
     */
    private void mergePreviousChunkIntoNextChunk(PagedChunk prevChunk, PagedChunk nextChunk, PagedChunkUpdater status) {

        DpsLog.d(DpsLogCategory.CHUNKS, "mergePreviousChunkIntoNextChunk - previousChunk:%s, nextChunk:%s", prevChunk, nextChunk);

        synchronized (_chunksLock) {

            boolean stitchElementFound = false;
            String lastSortValueinPrevChunk = prevChunk.getElements().getLast().getSortValue();
            LinkedList<CollectionElement> nextElementsList = nextChunk.getElements();
            ListIterator<CollectionElement> nextElementsIt = nextElementsList.listIterator();
            while (nextElementsIt.hasNext()) {
                CollectionElement currentElem = nextElementsIt.next();
                // The match is on exact sort value equality; the iterator is left just past the
                // trim point for the backward walk below.
                if (currentElem.getSortValue().compareTo(lastSortValueinPrevChunk) == 0) { // Found the trim point
                    stitchElementFound = true;
                    break;
                }
            }
            if (!stitchElementFound) {
                return;// Cannot find the first common element, chunks cannot be merged
            }
            List<CollectionElement> oldCollectionElementList = new ArrayList<CollectionElement>();
            // Delete the overlapped elements from the start of nextChunk up to and including the trim point
            while (nextElementsIt.hasPrevious()) {
                CollectionElement currentElem = nextElementsIt.previous();
                oldCollectionElementList.add(currentElem); // Collect those elements to be removed from the database
                nextElementsIt.remove();
            }


            // The rows of the removed duplicates are deleted before the merged list is written
            // back.
            _databaseUtils.unPersistCollectionElementsInBatch(oldCollectionElementList); // Remove those CollectionElements from db first.

            LinkedList<CollectionElement> prevElementsList = prevChunk.getElements();

            // Walking prev backwards and calling addFirst keeps the original order: c, then b,
            // then a are prepended, giving a, b, c at the front.
            Iterator<CollectionElement> prevElementsIt = prevElementsList.descendingIterator();
            // Insert all elements of previous chunk into nextChunk.list at the beginning
            while (prevElementsIt.hasNext()) {
                CollectionElement currentElem = prevElementsIt.next();
                nextElementsList.addFirst(currentElem); // Insert it into the beginning of the list, sorted sortvalue in increasing order
            }

            int index = 0;

            // Finally update the chunk id and sort index
            for (CollectionElement elem : nextElementsList) {
                elem.setChunkId(nextChunk.getId());
                elem.setIndex(index++);
            }

            nextChunk.updateViewableElementsList();
            // The merged chunk goes back as far as prevChunk did, so later PREV loads continue
            // from prevChunk's previous page.
            nextChunk.setPrevPage(prevChunk.getPrevPage()); // Assign new prevPage to next chunk

            // Mark the prevChunk as deprecated; it is removed in CollectionChunks.handleUpdate
            prevChunk.setPrevPage("deprecated");
            prevChunk.setNextPage("deprecated");

            _databaseUtils.persistCollectionElementsInBatch(nextElementsList); // Do batch persist at the end
        }

        // Set only when a merge actually happened; handleUpdate reads it to remove prevChunk.
        status.prevChunkMerged = prevChunk;
    }

    /**
     * Mirror of the method above, appending nextChunk to prevChunk. Example: prev [a,b,c,d] and
     * next [c,d,e] give a trim point c; c and d are removed from prev and c, d, e are appended,
     * giving [a,b,c,d,e].
     */
    private void mergeNextChunkIntoPreviousChunk(PagedChunk nextChunk, PagedChunk prevChunk, PagedChunkUpdater status) {

        DpsLog.d(DpsLogCategory.CHUNKS, "mergeNextChunkIntoPreviousChunk - nextChunk:%s, previousChunk:%s", nextChunk, prevChunk);

        synchronized (_chunksLock) {
            boolean stitchElementFound = false;
            String firstSortValueinNextChunk = nextChunk.getElements().getFirst().getSortValue();
            LinkedList<CollectionElement> prevElementsList = prevChunk.getElements();
            ListIterator<CollectionElement> prevElementsIt = prevElementsList.listIterator();
            while (prevElementsIt.hasNext()) {
                CollectionElement currentElem = prevElementsIt.next();
                if (currentElem.getSortValue().compareTo(firstSortValueinNextChunk) == 0) { // Found the trim point
                    stitchElementFound = true;
                    break;
                }
            }
            if (!stitchElementFound) {
                return;// Cannot find the first common element, chunks cannot be merged
            }

            List<CollectionElement> oldCollectionElementList = new ArrayList<CollectionElement>();
            // Delete the overlapped elements from the trim point to the end of prevChunk
            prevElementsIt.previous(); // Need to go back 1 element since iterator has moved forward 1 element.
            while (prevElementsIt.hasNext()) {
                CollectionElement currentElem = prevElementsIt.next();
                oldCollectionElementList.add(currentElem); // Collect those elements to be removed from the database
                // Removes the trim element and everything after it, because nextChunk supplies
                // those same positions.
                prevElementsIt.remove();
            }
            _databaseUtils.unPersistCollectionElementsInBatch(oldCollectionElementList); // Remove those CollectionElements from db first.


            LinkedList<CollectionElement> nextElementsList = nextChunk.getElements();
            Iterator<CollectionElement> nextElementsIt = nextElementsList.iterator();
            // Insert all elements of next chunk into prevChunk.list at the end
            while (nextElementsIt.hasNext()) {
                CollectionElement currentElem = nextElementsIt.next();
                // Appending in forward order keeps ascending sort order at the end of prevChunk.
                prevElementsList.addLast(currentElem); // Add it to the end of the list, sorted sortvalue in increasing order
            }

            // Finally update the chunk id and sort index
            int index = 0;
            for (CollectionElement elem : prevElementsList) {
                elem.setChunkId(prevChunk.getId());
                elem.setIndex(index++);
            }

            prevChunk.updateViewableElementsList();
            // The merged chunk reaches as far as nextChunk did, so later NEXT loads continue from
            // nextChunk's next page.
            prevChunk.setNextPage(nextChunk.getNextPage());

            // Mark the nextChunk as deprecated; it is removed in CollectionChunks.handleUpdate
            nextChunk.setPrevPage("deprecated");
            nextChunk.setNextPage("deprecated");

            _databaseUtils.persistCollectionElementsInBatch(prevElementsList); // Do batch persist at the end
        }

        // Set only when the stitch element was found; handleUpdate uses it to drop nextChunk.
        status.nextChunkMerged = nextChunk;
    }

    private void removeChunk(ISignalingPagedChunk chunk) {
        synchronized (_chunksLock) {
            _chunks.remove(chunk);
        }

        // Dispatched after the lock is released, so listeners run without holding _chunksLock; the
        // signal fires even when the chunk was not in the list.
        _chunkRemovedSignal.dispatch( chunk );
    }

    @Override
    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal() {
        return _chunkMergedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkAddedSignal() {
        return _chunkAddedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkRemovedSignal() {
        return _chunkRemovedSignal;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only the version and the collection id are written; readObject must read them in the
        // same order.
        out.writeLong(serialVersionUID);
        out.writeObject(_collectionId);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readLong(); // Serialized version, not used
        _collectionId = (String) in.readObject();
    }

    private void addChunkSorted(ISignalingPagedChunk newChunk) {
        // Goes through getChunksInternal so that persisted chunks are loaded first and the new
        // chunk is placed relative to them.
        addChunkSorted(newChunk, getChunksInternal());
    }

    private void addChunkSorted(ISignalingPagedChunk newChunk, LinkedList<ISignalingPagedChunk> chunks) {
        synchronized (_chunksLock) {
            // A chunk already in the list, found by contains, returns at once with no signal.
            if (chunks.contains(newChunk)) {
                return;
            }

            if (chunks.isEmpty()) {
                DpsLog.d(DpsLogCategory.CHUNKS, "Internal chunks are empty. Adding chunk %s", newChunk);
                chunks.add(newChunk);
            } else {
                // i counts chunks whose first sort value is smaller than the new one. Example:
                // first values "b" and "d" with a new "c" give i = 1, and the chunk is inserted at
                // index 1.
                int i = 0;
                boolean chunkAdded = false ;
                LinkedList<CollectionElement> newChunkElements = newChunk.getElements();

                // A new chunk that is empty or has a null first sort value skips all comparisons,
                // so it is inserted at index 0.
                if ( !newChunkElements.isEmpty() && newChunkElements.getFirst().getSortValue() != null ) {
                    String newChunkFirstSortValue = newChunkElements.getFirst().getSortValue();
                    for (ISignalingPagedChunk chunk : chunks) {
                        LinkedList<CollectionElement> chunkElements = chunk.getElements();

                        if ( !chunkElements.isEmpty() && chunkElements.getFirst().getSortValue() != null ) {
                            // i'th Chunk's first element in collection element list.
                            String chunkFirstSortValue = chunkElements.getFirst().getSortValue();
                            int sortresult = chunkFirstSortValue.compareTo(newChunkFirstSortValue);
                            if (sortresult > 0) {
                                DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk at chunk index %d. %s", i, newChunk);
                                chunks.add(i, newChunk);
                                chunkAdded = true ;
                                break;
                            } else if (sortresult < 0) {
                                i++;
                            }
                            // same first sort value
                            else {
                                // Chunks with the same first value and the same size are taken to
                                // be the same chunk and are not inserted; chunks with an equal
                                // value but a different size do not advance i.
                                if (newChunk.getElements().size() == chunk.getElements().size()) {
                                    // it seems that it's same chunk.
                                    DpsLog.w(DpsLogCategory.CHUNKS, "Chunk is already added. %s", newChunk);
                                    chunkAdded = true ;
                                    break;
                                }
                            }
                        }
                    }
                }

                if ( !chunkAdded ) {
                    DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk to the end of the chunk list. %s", newChunk);
                    // Inserts at index i. This is the end of the list only when every chunk was
                    // counted as smaller; chunks that are empty or have a null first value are not
                    // counted.
                    chunks.add(i, newChunk);
                }
            }
        }

        _chunkAddedSignal.dispatch(newChunk);
    }

    /**
     * Linear scan over every element of every chunk: ARTICLE targets match Article content and
     * VIEW targets match Collection content, by exact name. Returns the first matching chunk in
     * list order, or null when there is none.
     */
    private ISignalingPagedChunk findChunk(LoadAt.Target target) {
        LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
        synchronized ( _chunksLock ) {
            Iterator<ISignalingPagedChunk> iterator = chunks.iterator();
            while (iterator.hasNext()) {
                ISignalingPagedChunk chunk = iterator.next();
                LinkedList<CollectionElement> elements = chunk.getElements();
                Iterator<CollectionElement> elementIterator = elements.iterator();
                while (elementIterator.hasNext()) {
                    CollectionElement element = elementIterator.next();
                    ContentElement<?> contentElement = element.getContentElement();
                    if ( ( target.type == LoadAt.TargetType.ARTICLE && contentElement instanceof Article ) || ( target.type == LoadAt.TargetType.VIEW && contentElement instanceof Collection ) ) {
                        if ( contentElement.getName() != null && contentElement.getName().equals( target.name ) ) {
                            return chunk;
                        }
                    }
                }
            }
        }
        return null;
    }

    private ContentDescriptor getEntity(String href, LoadAtTarget loadAtTarget) throws Throwable {
        Request request = null;
        ContentDescriptor newDescriptor = null;
        List<String> productIds = new ArrayList<String>();
        try {
            // Product ids are fetched only for article targets; they are sent as request headers
            // and then copied onto the parsed article descriptor.
            if (loadAtTarget.target instanceof LoadAt.ArticleTarget)
                productIds = _entitlementHelper.getArticleProductIds(loadAtTarget.target.name);

            DpsLog.d(DpsLogCategory.CHUNKS, "Loading via GetEntity around element \"%s\"", href);

            Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
            requestBuilder.url( _settingsService.createDeliveryUrl(href) );
            _entitlementHelper.addGetEntityHeaders(requestBuilder, productIds);

            // The time is taken before the call runs and is passed, with the response Date header,
            // to convert the edge auth token expiration into a timestamp and a duration.
            long requestTimeMS = System.currentTimeMillis();
            request = requestBuilder.build();
            Response response = _httpUtils.getHttpClient().newCall(request).execute();

            ResponseBody connection = response.body();
            try {

                // A successful response is parsed as a collection or an article depending on the
                // target class. A 404 becomes NOT_FOUND and any other failure becomes
                // BAD_RESPONSE.
                if (response.isSuccessful()) {

                    if (loadAtTarget.target instanceof LoadAt.CollectionTarget) {
                        newDescriptor = _entityParser.parseCollection(connection.byteStream());
                    } else if (loadAtTarget.target instanceof LoadAt.ArticleTarget) {
                        newDescriptor = _entityParser.parseArticle(connection.byteStream());
                        newDescriptor.productIds = productIds;
                    }

                    _entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration(newDescriptor, requestTimeMS,
                            _httpUtils.getMillisecondsFromDateHeader(response));
                } else if ( response.code() == HttpURLConnection.HTTP_NOT_FOUND ) {
                    throw new DistributionException(ViewerExceptionCode.NOT_FOUND,
                                                    "Http request failed",
                                                    new IOException(),
                                                    request == null ? null : request.url().toString(),
                                                    response.code());
                } else {
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
                                                    "Http request failed",
                                                    new IOException(),
                                                    request == null ? null : request.url().toString(),
                                                    response.code());
                }
            } finally {
                // The response body is closed on every path, including the thrown failures above.
                if (connection != null) {
                    connection.close();
                }
            }

            return newDescriptor;

        } catch (IOException exception) {
            // Network IOExceptions are converted by ExceptionUtils; parse failures become
            // PARSE_ERROR with status -1.
            throw _exceptionUtils.convertIOException(exception);
        } catch (EntityDeliveryServiceParserException exception) {
            throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", exception, request.url().toString(), -1);
        }
    }

    private ElementsDescriptor findElement(String href, Collection collection) throws Throwable {
        ElementsDescriptor newDescriptor = null;
        EntitlementHelper.TokenResponse tokenResponse = null;

        try {
            DpsLog.d(DpsLogCategory.CHUNKS, "Loading via FindElement around element \"%s\"", href);

            String requestUri = _settingsService.createDeliveryUrl(href);

            // The request is made through EntitlementHelper, which returns both the response and
            // the URL it used; that URL is reported in the exceptions below.
            tokenResponse = _entitlementHelper.performMetadataHttpRequest(requestUri, collection, VersionedEntityMimeTypes.VIEW_ELEMENTS);
            ResponseBody connection = tokenResponse.response.body();
            try {
                if (tokenResponse.response.isSuccessful()) {
                    newDescriptor = _entityParser.parseElements(connection.byteStream());
                } else if ( tokenResponse.response.code() == HttpURLConnection.HTTP_NOT_FOUND ) {
                    throw new DistributionException(ViewerExceptionCode.NOT_FOUND,
                                                    "Http request failed",
                                                    new IOException(),
                                                    tokenResponse.requestUrl,
                                                    tokenResponse.response.code());
                } else {
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
                                                    "Http request failed",
                                                    new IOException(),
                                                    tokenResponse.requestUrl,
                                                    tokenResponse.response.code());

                }
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }

            return newDescriptor;
        } catch (IOException exception) {
            throw _exceptionUtils.convertIOException(exception);
        } catch (EntityDeliveryServiceParserException exception) {
            throw new DistributionException(ViewerExceptionCode.PARSE_ERROR,
                    "EntityDeliveryServiceParserException when parsing a page from a paged collection",
                    exception,
                    tokenResponse.requestUrl,
                    -1);
        }
    }

    private ISignalingPagedChunk createPagedChunk(ContentDescriptor contentDesc) {
        PagedChunk newChunk = null;
        List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();

        ContentElement contentElem ;
        // Only collection and article descriptors are accepted; null or any other type is logged
        // and null is returned.
        if (contentDesc instanceof CollectionDescriptor) {
            try {
                // Do create/update dependency tree for the chunk's associated CollectionElementContent, if it is a Collection object.
                _helper.updateDependencies( (CollectionDescriptor)contentDesc, null, false, true);
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.CHUNKS, e, "Failed to update Collection dependencies.");
            }
            contentElem = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) contentDesc);
        } else if (contentDesc instanceof ArticleDescriptor) {
            contentElem = _entityFactory.getOrCreateArticle((ArticleDescriptor) contentDesc);
        } else {
            DpsLog.e(DpsLogCategory.CHUNKS, "CollectionChunks.createPagedChunk: invalid ContentDescriptor %s", contentDesc == null ? null : contentDesc.getClass().getSimpleName());
            return newChunk;
        }

        // The new element takes the descriptor's sort value, which decides where addChunkSorted
        // places the chunk.
        CollectionElement collectionElement = _entityFactory.createCollectionElement( getCollection(), contentElem, 0, 0, contentDesc.sortValue, null);

        // Any exception from either persist call is discarded, and the chunk is built regardless.
        try {
            contentElem.persist();
            collectionElement.persist();
        } catch ( Exception e ) {
        }

        collectionElementsAdded.add(collectionElement);

        newChunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);

        // Inserted and signalled before being persisted, so a failed persist leaves the chunk in
        // the in-memory list and only logs the error.
        addChunkSorted(newChunk);

        try {
            newChunk.persist();
        } catch ( SQLException ex ) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "Failed to persist chunk %d", newChunk.getId() );
        }

        return newChunk;
    }

    private PagedChunk loadFromLocalCache (LoadAtTarget loadAtTarget) throws Throwable {
        PagedChunk newChunk = null;
        ContentElement contentElem = null ;
        List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();

        // The newest stored article or collection with the target's name is used. Any other target
        // type is logged and leaves contentElem null, which leads to the NOT_FOUND thrown below.
        if (loadAtTarget.target instanceof LoadAt.ArticleTarget)
            contentElem = _databaseUtils.getLatestArticleByName(loadAtTarget.target.name);
        else if (loadAtTarget.target instanceof LoadAt.CollectionTarget)
            contentElem = _databaseUtils.getLatestCollectionByName(loadAtTarget.target.name);
        else {
            DpsLog.e(DpsLogCategory.CHUNKS, "CollectionChunks.loadFromLocalCache: invalid load target type %s", loadAtTarget.target);
        }

        if ( contentElem != null ) {
            // The sort value is null, so with other chunks present addChunkSorted inserts this
            // chunk at index 0.
            CollectionElement collectionElement = _entityFactory.createCollectionElement(getCollection(), contentElem, 0, 0, null, null);

            try {
                collectionElement.persist();
            } catch ( Exception e ) {
            }

            collectionElementsAdded.add(collectionElement);

            newChunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);

            addChunkSorted(newChunk);

            try {
                newChunk.persist();
            } catch ( SQLException ex ) {
                DpsLog.e(DpsLogCategory.DATABASE, ex, "Failed to persist chunk %d", newChunk.getId() );
            }
        }
        else { // Content isn't found in the local cache
            // Thrown both when nothing is stored under the name and when the target type is not
            // recognised.
            throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Content is not in local cache", null, null, -1);
        }
        return newChunk;
    }
}
