package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;

import java.util.List;

/**
 * Describes an update to an ISignalingPagedChunk
 */
public class PagedChunkUpdater {

   /**
    * Only thisChunk and loadOption are set by the constructor. The merge chunks and the added
    * elements start as null and are filled in afterwards by whoever builds the update.
    */
   public ISignalingPagedChunk thisChunk; //The chunk to be updated
   public ISignalingPagedChunk prevChunkMerged; // The previous chunk to be merged with thisChunk, or null if there is none
   public ISignalingPagedChunk nextChunkMerged; // The next chunk to be merged with thisChunk, or null if there is none
   public List<CollectionElement> elementsAdded; // The elements to be added to this chunk, or null if there are none

   /**
    * The load-more mode that produced this update.
    */
   public ISignalingPagedChunk.LoadMoreOption loadOption;

   public PagedChunkUpdater(ISignalingPagedChunk thisChunk, ISignalingPagedChunk.LoadMoreOption loadOption) {
      this.loadOption = loadOption;
      this.thisChunk = thisChunk;
      this.prevChunkMerged = null;
      this.nextChunkMerged = null;
      this.elementsAdded = null;
   }

}
