/*
 * Presents a paged chunk with elements hidden according to a visibility map keyed by entity id,
 * while paging, loading, identity and operation calls go straight to the wrapped chunk. The
 * filtered lists are built lazily: the first query that needs them runs filterChunk, which copies
 * the wrapped chunk's whole element list through the filter. After that, elements the wrapped
 * chunk announces on its added signal are filtered into the front or back of the lists and
 * re-announced on this chunk's own signal with only the kept elements. updateViewableElementsList
 * drops the lists so the next query rebuilds them. Where both list monitors are taken,
 * _filteredElements is always locked first.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A class to allow content within a paged chunk to be filtered.  This class basically wraps a non-filtered
 * paged chunk and filters content as it's accessed.
 */
public class FilteredPagedChunk implements ISignalingPagedChunk {

    private final ISignalingPagedChunk _unfilteredChunk;  // the chunk we're filtering
    /**
     * Set once the lists mirror the wrapped chunk; cleared again by updateViewableElementsList,
     * and while false the added handler discards what it adds.
     */
    private boolean _hasFiltered = false;   // whether we've filtered the contents yet
    private LinkedList<CollectionElement> _filteredElements = new LinkedList<CollectionElement>();  // filtered elements
    private LinkedList<CollectionElement> _filteredViewableElements = new LinkedList<CollectionElement>();  // filtered viewable elements
    /**
     * An element is kept when this map is null, lacks its entity id, or maps it to true; only an
     * explicit false hides it.
     */
    private final Map<String, Boolean> _visibilityMap;  // map of what to filter
    /**
     * Re-announces additions from the wrapped chunk, carrying only the elements that passed the
     * filter.
     */
    private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal;

    /**
     * Constructor
     * @param chunk - the chunk to filter
     * @param visibilityMap - the visibility map, with entity ids as keys
     */
    public FilteredPagedChunk(ISignalingPagedChunk chunk, Map<String, Boolean> visibilityMap, SignalFactory signalFactory) {
        this._unfilteredChunk = chunk;
        this._visibilityMap = visibilityMap;
        this._elementsAddedSignal = signalFactory.createSignal();
        // Registered before any filtering; elements added before the first query are left to
        // filterChunk, which copies the full element list.
        chunk.getElementsAddedSignal().add(_elementsAddedHandler);
    }

    // filter the chunk.  this will do nothing if the chunk has already been filtered
    private void filterChunk() {
        // Locks _filteredElements before _filteredViewableElements, the same order used by
        // updateViewableElementsList and the added handler, so none of them can deadlock another.
        synchronized (_filteredElements) {
            synchronized (_filteredViewableElements) {
                if (!_hasFiltered) {
                    _hasFiltered = true;
                    // Appends in the wrapped chunk's order, so the filtered lists keep its element
                    // order with hidden ones removed.
                    addElementsToBack(_unfilteredChunk.getElements());
                }
            }
        }
    }

    /**
     * Add a collection of Collection elements to this chunk and return a ChunkElementsAddedData
     * @param addedData - the collection of elements
     * @return - a ChunkElementsAddedData for this chunk with only the filtered elements
     */
    private ChunkElementsAddedData addElements(ChunkElementsAddedData addedData) {
        // Front additions go through addElementsToFront so the new elements end up before the
        // existing ones, still in their own order.
        List<CollectionElement> elements = addedData.locationAdded == ChunkElementsAddedData.LocationAdded.FRONT
            ? addElementsToFront(addedData.elementsAdded)
            : addElementsToBack(addedData.elementsAdded);

        // The returned data names this chunk as its source rather than the wrapped one, with the
        // location unchanged.
        return new ChunkElementsAddedData(this, elements, addedData.locationAdded);
    }

    /**
     * Walks the input backwards and inserts each kept element at index 0, which preserves their
     * order; e.g. [A, B, C] with B hidden, added to existing [D], gives [A, C, D] and returns [A,
     * C]. Only called while both list locks are held.
     */
    private List<CollectionElement> addElementsToFront(List<CollectionElement> elements) {
        List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();
        for (int i = elements.size() - 1; i >= 0; i--) {
            CollectionElement element = elements.get(i);
            String entityId = element.getContentElement().getEntityId();
            if (_visibilityMap == null || !_visibilityMap.containsKey(entityId) || _visibilityMap.get(entityId)) {
                filteredElements.add(0, element);
                _filteredElements.add(0, element);
                // Viewable elements are only taken from the kept ones, so
                // _filteredViewableElements holds nothing that _filteredElements lacks.
                if (element.isViewable()) {
                    _filteredViewableElements.add(0, element);
                }
            }
        }
        return filteredElements;
    }

    /**
     * Appends kept elements in input order, mirroring addElementsToFront; only called while both
     * list locks are held.
     */
    private List<CollectionElement> addElementsToBack(List<CollectionElement> elements) {
        List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();
        for (CollectionElement element : elements) {
            String entityId = element.getContentElement().getEntityId();
            if (_visibilityMap == null || !_visibilityMap.containsKey(entityId) || _visibilityMap.get(entityId)) {
                filteredElements.add(element);
                _filteredElements.add(element);
                if (element.isViewable()) {
                    _filteredViewableElements.add(element);
                }
            }
        }
        return filteredElements;
    }

    @Override
    public void setPrevPage(String prevPage) {
        _unfilteredChunk.setPrevPage(prevPage);
    }

    @Override
    public void setNextPage(String nextPage) {
        _unfilteredChunk.setNextPage(nextPage);
    }

    /**
     * The unfiltered chunk's elements changed without an added signal, so the filtered lists are
     * rebuilt from them on the next query.
     */
    @Override
    public void updateViewableElementsList() {
        // Delegated first so the wrapped chunk's own lists are current before the filtered ones
        // are dropped.
        _unfilteredChunk.updateViewableElementsList();
        synchronized (_filteredElements) {
            synchronized (_filteredViewableElements) {
                _filteredElements.clear();
                _filteredViewableElements.clear();
                // Rebuilding is deferred: the next query runs filterChunk again against the
                // wrapped chunk's elements.
                _hasFiltered = false;
            }
        }
    }

    @Override
    public boolean isEmpty() {
        return _unfilteredChunk.isEmpty();
    }

    @Override
    public boolean isComplete() {
        return _unfilteredChunk.isComplete();
    }

    @Override
    public int totalSize() {
        filterChunk();
        // Only once the wrapped chunk is complete is the filtered count used as the total; before
        // that the wrapped chunk's unfiltered total is returned as is.
        if(isComplete()) {
            synchronized (_filteredElements) {
                return _filteredElements.size();
            }
        } else {
            return _unfilteredChunk.totalSize();
        }
    }

    @Override
    public int pageSize() {
        return _unfilteredChunk.pageSize();
    }

    @Override
    public int currentSize() {
        filterChunk();
        synchronized (_filteredElements) {
            return _filteredElements.size();
        }
    }

    @Override
    public int currentViewableSize() {
        filterChunk();
        synchronized (_filteredViewableElements) {
            return _filteredViewableElements.size();
        }
    }

    @Override
    public void loadMore(ModificationKey myKey, ISignalingPagedChunk.LoadMoreOption loadMoreOption) throws DistributionException {
        _unfilteredChunk.loadMore(myKey, loadMoreOption);
    }

    @Override
    public int getId() {
        return _unfilteredChunk.getId();
    }

    @Override
    public CollectionElement getViewableElement(int index) {
        filterChunk();
        // The index counts only kept viewable elements, so it differs from an index into the
        // wrapped chunk; an index out of range throws IndexOutOfBoundsException.
        return _filteredViewableElements.get(index);
    }

    @Override
    public LinkedList<CollectionElement> getElements() {
        filterChunk();
        synchronized (_filteredElements) {
            // Returns a copy made under the lock so callers can iterate while additions continue.
            return new LinkedList<CollectionElement>(_filteredElements);
        }
    }

    @Override
    public List<CollectionElement> getElementsClone() {
        // getElements already returns a fresh list, so it serves as the clone.
        return getElements();
    }

    @Override
    public LinkedList<CollectionElement> getViewableElements() {
        filterChunk();
        synchronized (_filteredViewableElements) {
            return new LinkedList<CollectionElement>(_filteredViewableElements);
        }
    }

    @Override
    public Signal<ChunkElementsAddedData> getElementsAddedSignal() {
        return _elementsAddedSignal;
    }

    @Override
    public String getPrevPage() {
        return _unfilteredChunk.getPrevPage();
    }

    @Override
    public String getNextPage() {
        return _unfilteredChunk.getNextPage();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _unfilteredChunk.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _unfilteredChunk.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _unfilteredChunk.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey myKey) {
        return _unfilteredChunk.validateKey(myKey);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(this.getClass().getSimpleName());
        sb.append(":");
        sb.append(hashCode());
        sb.append(", unfilteredChunk="); sb.append(_unfilteredChunk);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Runs when the wrapped chunk announces additions; holds both list locks in the usual order so
     * filtering and re-dispatch cannot interleave with filterChunk or a reset.
     */
    private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>(){

        @Override
        public void onDispatch(ChunkElementsAddedData addedData) {
            synchronized (FilteredPagedChunk.this._filteredElements) {
                synchronized (FilteredPagedChunk.this._filteredViewableElements) {
                    // Filtering happens even before the first query so listeners of this chunk
                    // still receive the filtered additions.
                    ChunkElementsAddedData filteredData = addElements(addedData);
                    if (!_hasFiltered) {
                        // filterChunk copies the full element list later, which already holds these.
                        _filteredElements.clear();
                        _filteredViewableElements.clear();
                    }
                    // Dispatched while both locks are held, so a listener that queries this chunk
                    // on the same thread re-enters those monitors without blocking.
                    _elementsAddedSignal.dispatch(filteredData);
                }
            }
        }
    };
}
