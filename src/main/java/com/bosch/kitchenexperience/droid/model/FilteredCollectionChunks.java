package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.collectionview.controller.LoadAtTarget;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.Signal.Handler;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.signal.SignalFactory.SignalImpl;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps an unfiltered chunk list so that each unfiltered chunk maps to one FilteredPagedChunk with
 * the same id, built over the same visibility map. Wrapping is lazy: nothing is wrapped until a
 * chunk is first requested, added or removed.
 */
public class FilteredCollectionChunks implements IChunkList {
    private final IChunkList _unfilteredList;
    private final Map<String, Boolean> _visibilityMap;
    private final SignalFactory _signalFactory;

    /**
     * Both maps are keyed by chunk id and change together with _filteredChunks while the
     * _filteredChunks monitor is held.
     */
    private Map<Integer, FilteredPagedChunk> _filteredChunkIdMap = new HashMap<Integer, FilteredPagedChunk>();
    private Map<Integer, ISignalingPagedChunk> _unfilteredChunkIdMap = new HashMap<Integer, ISignalingPagedChunk>(); // maps chunk ids to the unfiltered chunks

    private final SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal;
    private final SignalImpl<ISignalingPagedChunk> _chunkAddedSignal;
    private final SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal;

    /**
     * This list is also the lock object for every structural change, so it must never be
     * reassigned.
     */
    private ArrayList<ISignalingPagedChunk> _filteredChunks = new ArrayList<ISignalingPagedChunk>();
    private boolean _hasFiltered = false;


    public FilteredCollectionChunks(IChunkList chunks, Map<String, Boolean> visibilityMap, SignalFactory signalFactory) {
        _unfilteredList = chunks;
        _visibilityMap = visibilityMap;
        _signalFactory = signalFactory;

        _chunkMergedSignal = signalFactory.createSignal();
        _chunkAddedSignal = signalFactory.createSignal();
        _chunkRemovedSignal = signalFactory.createSignal();

        // Listen to the unfiltered list's chunk signals
        _unfilteredList.getChunkMergedSignal().add(_chunkMergedHandler);
        _unfilteredList.getChunkAddedSignal().add(_chunkAddedHandler);
        _unfilteredList.getChunkRemovedSignal().add(_chunkRemovedHandler);
    }

    /**
     * Wraps all the unfiltered chunks in filtered chunks, once
     */
    private void filterChunks() {
        // The flag is set before the loop on purpose. addNewChunk calls back into filterChunks,
        // and the set flag stops that inner call from recursing. The monitor is reentrant, so the
        // nested lock does not deadlock.
        synchronized (_filteredChunks) {
            if (!_hasFiltered) {
                _hasFiltered = true;

                List<ISignalingPagedChunk> chunkList = _unfilteredList.getChunks();
                for (ISignalingPagedChunk chunk : chunkList) {
                    addNewChunk(chunk);
                }
            }
        }
    }

    private ISignalingPagedChunk addNewChunk(ISignalingPagedChunk chunk) {
        synchronized (_filteredChunks) {
            // make sure we have filtered all chunks
            filterChunks();

            ISignalingPagedChunk filteredChunk;
            // A duplicate id keeps the existing wrapper and logs a warning, so repeated add
            // signals never produce two wrappers for one chunk.
            if (!_filteredChunkIdMap.containsKey(chunk.getId())) {
                FilteredPagedChunk newFilteredChunk = new FilteredPagedChunk(chunk, _visibilityMap, _signalFactory);
                filteredChunk = newFilteredChunk;
                _filteredChunks.add(filteredChunk);
                _filteredChunkIdMap.put(newFilteredChunk.getId(), newFilteredChunk);
                _unfilteredChunkIdMap.put(chunk.getId(), chunk);
            } else {
                // this should not happen, but log the error here anyway
                DpsLog.w(DpsLogCategory.FILTERED_COLLECTIONS, "Attempting to re-add a chunk in a FilteredCollection: %d", chunk.getId());
                filteredChunk = _filteredChunkIdMap.get(chunk.getId());
            }
            return filteredChunk;
        }
    }

    private ISignalingPagedChunk removeChunk(ISignalingPagedChunk chunk) {
        ISignalingPagedChunk filteredChunk;
        synchronized (_filteredChunks) {
            // make sure we have filtered all chunks
            filterChunks();

            // An unknown id only logs and returns null. Callers that dispatch the result may
            // therefore pass null on to listeners.
            if (_filteredChunkIdMap.containsKey(chunk.getId())) {
                filteredChunk = _filteredChunkIdMap.get(chunk.getId());
                _filteredChunks.remove(filteredChunk);
                _filteredChunkIdMap.remove(chunk.getId());
                _unfilteredChunkIdMap.remove(chunk.getId());
            } else {
                DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Attempting to remove a non-existent chunk in a FilteredCollection: %d", chunk.getId());
                filteredChunk = null;
            }
        }

        return filteredChunk;
    }

    /**
     * Returns the live list without copying. Callers must hold the _filteredChunks monitor while
     * they iterate it.
     */
    private ArrayList<ISignalingPagedChunk> getChunksInternal() {
        filterChunks();
        return _filteredChunks;
    }

    @Override
    public List<ISignalingPagedChunk> getChunks() {
        // Returns a copy, so callers can iterate it while chunks are added or removed. It triggers
        // filterChunks, so the chunks are wrapped before the copy is taken.
        synchronized (_filteredChunks) {
            return new ArrayList<ISignalingPagedChunk>(getChunksInternal());
        }
    }

    @Override
    public ISignalingPagedChunk getLeadingChunk() {
        synchronized (_filteredChunks) {
            for (ISignalingPagedChunk chunk : getChunksInternal()) {
                // The leading chunk is the one with no previous page. If no chunk qualifies, the
                // result is null.
                if (chunk.getPrevPage() == null) {
                    return chunk;
                }
            }
            return null;
        }
    }

    @Override
    public ISignalingPagedChunk loadAt(LoadAtTarget loadAtTarget) throws Throwable {
        ISignalingPagedChunk chunk = _unfilteredList.loadAt(loadAtTarget);
        ISignalingPagedChunk filteredChunk;
        // The map is read without the monitor, after filterChunks has wrapped the chunks. If the
        // id is still missing, the lookup misses, and the method logs and returns null.
        filterChunks();
        if (_filteredChunkIdMap.containsKey(chunk.getId())) {
            filteredChunk = _filteredChunkIdMap.get(chunk.getId());
        } else {
            DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", chunk.getId());
            filteredChunk = null;
        }
        return filteredChunk;
    }

    @Override
    public void mergeChunkIfOverlapped(PagedChunkUpdater chunkUpdater) {
        PagedChunk chunk;
        ISignalingPagedChunk filteredThisChunk = chunkUpdater.thisChunk;

        if (!_filteredChunkIdMap.containsKey(filteredThisChunk.getId())) {
            DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", filteredThisChunk.getId());
            return;
        } else {
            try {
                // The updater carries a filtered chunk, so the unfiltered row is reloaded by the
                // same id, turned into a string key. The merge is then delegated to the unfiltered
                // list.
                chunk = PagedChunk.getDao().queryForId("" + filteredThisChunk.getId()); // query unfiltered version
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Could not find unfiltered version of PagedChunk");
                return;
            }
        }

        PagedChunkUpdater unfilteredChunkUpdater = new PagedChunkUpdater(chunk, chunkUpdater.loadOption);
        _unfilteredList.mergeChunkIfOverlapped(unfilteredChunkUpdater);
    }

    @Override
    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal() {
        return _chunkMergedSignal;
    }

    /**
     * Handles chunks added to the unfiltered list. If the chunk is not in the filtered list yet, it is added and
     * the filtered chunk is dispatched to all listeners
     */
    private Handler<ISignalingPagedChunk> _chunkAddedHandler = new Handler<ISignalingPagedChunk>() {
        @Override
        public void onDispatch(ISignalingPagedChunk newChunk) {
            // The check skips ids that are already wrapped, so duplicate add signals are not
            // re-dispatched to listeners.
            if (!_filteredChunkIdMap.containsKey(newChunk.getId())) {
                _chunkAddedSignal.dispatch(addNewChunk(newChunk));
            }
        }
    };

    @Override
    public Signal<ISignalingPagedChunk> getChunkAddedSignal() {
        return _chunkAddedSignal;
    }

    /**
     * Handles chunks removed from the unfiltered list. If the chunk is in the filtered list, it is removed and
     * the filtered chunk is dispatched to all listeners
     */
    private Handler<ISignalingPagedChunk> _chunkRemovedHandler = new Handler<ISignalingPagedChunk>() {
        @Override
        public void onDispatch(ISignalingPagedChunk removedChunk) {
            if (_filteredChunkIdMap.containsKey(removedChunk.getId())) {
                _chunkRemovedSignal.dispatch(removeChunk(removedChunk));
            }
        }
    };

    @Override
    public Signal<ISignalingPagedChunk> getChunkRemovedSignal() {
        return _chunkRemovedSignal;
    }

    /**
     * Handles chunk merges in the unfiltered list and dispatches the merge with the matching filtered chunks
     */
    private Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Handler<PropertyChange<IChunkList>>() {
        @Override
        public void onDispatch(PropertyChange<IChunkList> data) {
            ISignalingPagedChunk oldChunk = (ISignalingPagedChunk)data.getOldValue();
            ISignalingPagedChunk newChunk = (ISignalingPagedChunk)data.getNewValue();

            // Either lookup may return null if that chunk was never wrapped. The merge is still
            // dispatched, with null in its place.
            FilteredPagedChunk oldFilteredChunk = getChunk(oldChunk);
            FilteredPagedChunk newFilteredChunk = getChunk(newChunk);
            _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(FilteredCollectionChunks.this,
                                                                       "chunkMerge",
                                                                       oldFilteredChunk,
                                                                       newFilteredChunk,
                                                                       FilteredCollectionChunks.this));
        }
    };

    @Override
    public void handleUpdate(PagedChunkUpdater updater) {
        // Not supported on the filtered list.
        DpsLog.e(DpsLogCategory.CHUNKS, "FilteredCollectionChunks.handleUpdate is called but not implemented");
    }

    /**
     * Given an unfiltered ISignalingPagedChunk, returns the cached filtered chunk with the same id, or null
     */
    private FilteredPagedChunk getChunk(ISignalingPagedChunk chunk) {
        FilteredPagedChunk filteredChunk;
        if (_filteredChunkIdMap.containsKey(chunk.getId())) {
            filteredChunk = _filteredChunkIdMap.get(chunk.getId());
        } else {
            DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", chunk.getId());
            filteredChunk = null;
        }
        return filteredChunk;
    }
}
