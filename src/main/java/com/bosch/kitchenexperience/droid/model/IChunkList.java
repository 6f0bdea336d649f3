/*
 * Declares a list of paged chunks: signals for chunks added, removed or merged, access to the
 * leading chunk and to all chunks, and entry points to load at a target and apply an incoming
 * updater.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.collectionview.controller.LoadAtTarget;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;

import java.util.List;

public interface IChunkList {
    public Signal<ISignalingPagedChunk> getChunkAddedSignal();
    public Signal<ISignalingPagedChunk> getChunkRemovedSignal();
    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal();

    public ISignalingPagedChunk getLeadingChunk();
    public List<ISignalingPagedChunk> getChunks();

    /**
     * Declared to throw Throwable, so callers must catch or propagate any error.
     */
    public ISignalingPagedChunk loadAt(LoadAtTarget target) throws Throwable;
    public void handleUpdate(PagedChunkUpdater incomming);
    public void mergeChunkIfOverlapped(PagedChunkUpdater incomming);

}
